/*
 * Runs an action list when a click lands on the node it drives. onRelease stores the pointer
 * position and time, and the next update within 1500 ms spends that click. It builds a world-space
 * point under the pointer from the render context's view and projection matrices. It then casts a
 * segment from the camera node's position to that point and asks canReachTarget whether the node
 * is hit. canReachTarget runs a box test in the node's local space, then optionally a mesh ray
 * test and an occluder test against pickShape; both static helpers take the scene, node and
 * segment as arguments.
 */
package com.zenrotec.coppercubeplayer;

public class CollisionChecker extends InputBehaviour {
	
	/**
	 * When true, canReachTarget skips the group mesh ray test and decides from the box test, plus
	 * the bounding-ball occluder check when testOccluders is set.
	 */
	public boolean boxTestOnly;
	public boolean testOccluders;
	public ActionList action;
	
	/**
	 * Passed to canReachTarget as the occluder mesh; duplicate shares this same reference instead
	 * of copying it.
	 */
	public Behavior pickShape;
	
	/**
	 * Returns 1e12 when the scene or mesh is null or the segment misses, so a caller comparing it
	 * with a real distance treats no occluder as farther than anything.
	 */
	public static float distanceToHit( SceneManager scene, Vector3 origin, Vector3 target, Behavior mesh ) {
		float result = 1000000000000.0f;
		if ( ( mesh != null ) && ( scene != null ) ) {
			Vector3 hit = CollisionSweep.closestPointOnMesh( mesh, origin, target );
			if ( hit != null ) result = origin.distance(hit);
		}
		return result;
	}
	
	/**
	 * First a segment-versus-box test against getBoundingBox in the node's local space, then an
	 * optional ray test. retDistance may be null and is written only when the node counts as
	 * reachable. The result is false when the world transform cannot be inverted.
	 */
	public static boolean canReachTarget( SceneManager scene, SceneNode rootNode, Segment ray, boolean boxTestOnly, boolean testOccluders, Behavior otherMesh, DoubleValue retDistance ) {
	
		BoundingBox bBox = rootNode.getBoundingBox();
		Matrix4 invWorldTransform = new Matrix4(false);
		// The box is in the node's local space, so the segment is moved into it with the inverse
		// world transform; a transform that cannot be inverted, such as a zero scale, ends the
		// test here.
		if ( !rootNode.worldTransform.invertInto( invWorldTransform ) ) return false;
		
		Vector3 localStart = invWorldTransform.transformPoint( ray.start );
		Vector3 localEnd = invWorldTransform.transformPoint( ray.end );
						
		Vector3 direction = localEnd.subtract(localStart);
		float len = direction.length();
		// len is read before normalize because halfRayLen needs the real segment length, while the
		// axis tests below need a unit direction.
		direction.normalize();		
		
		Vector3 rayCenter = localStart.add( localEnd ).scale( 0.5f );		
		float halfRayLen = len * 0.5f;    		    			        		    
		Vector3 halfExtent = bBox.getSize().scale(0.5f);           
		// The box center is taken relative to the segment midpoint, so the segment lies symmetric
		// about the origin for the tests below.
		Vector3 bBoxCenter = bBox.getCenter().subtract(rayCenter);		        		   

		boolean canSeeNode = true;			
					                 		    
		// segment against box separating axis test in the node's local space
		if ( ( Math.abs( bBoxCenter.x ) > halfExtent.x + Math.abs( direction.x ) * halfRayLen ) ||			         
				 ( Math.abs( bBoxCenter.y ) > halfExtent.y + Math.abs( direction.y ) * halfRayLen ) ||			         
				 ( Math.abs( bBoxCenter.z ) > halfExtent.z + Math.abs( direction.z ) * halfRayLen ) )			    		
		{
			// Example: half extents (1,1,1) at the origin and a segment from (5,0,0) to (3,0,0)
			// give an offset of 4 on x, halfRayLen 1 and |direction.x| 1; 4 > 1 + 1, so x
			// separates them.
			canSeeNode = false;
		}			        
	    else 
	    {			        	
	    	// The last three axes are the direction crossed with each box axis; the segment
	    	// projects to zero length on them, so only the box radii r1 to r3 appear.
	    	float r1 = halfExtent.y * Math.abs( direction.z ) + halfExtent.z * Math.abs( direction.y );			        	
	    	if ( Math.abs( bBoxCenter.y * direction.z - bBoxCenter.z * direction.y ) > r1 ) canSeeNode = false;			        				        
	    	else 
	    	{
	    		float r2 = halfExtent.x * Math.abs( direction.z ) + halfExtent.z * Math.abs( direction.x );				        	
	    		if ( Math.abs( bBoxCenter.z * direction.x - bBoxCenter.x * direction.z ) > r2 ) canSeeNode = false;				        					        	
	    		else 
	    		{
	    			float r3 = halfExtent.x * Math.abs( direction.y ) + halfExtent.y * Math.abs( direction.x );    					
	    			if ( Math.abs( bBoxCenter.x * direction.y - bBoxCenter.y * direction.x ) > r3 ) canSeeNode = false;	    					
	    		}			        			        			
	    	}			        
	    }
		
		if (canSeeNode) {								
			
			// Shoot a ray to see if anything blocks its way
			
			SceneGroup group = (rootNode instanceof SceneGroup) ? (SceneGroup)rootNode : null;
			// The group's collision mesh is built once while group.collisionMesh is null and cached
			// there. It is an octree above 100 child nodes and a flat mesh otherwise.
			if ( !boxTestOnly && group != null )
			{		    	
				Vector3 hitPoint = null;

				Behavior mesh = group.collisionMesh;
				
				if ( mesh == null ) 
				{
					if ( ( group.nodes != null ) && ( group.nodes.getTriangleCount() > 100 ) ) 
					{
						mesh = new OctreeElement( group.nodes, group );
					} 
					else 
					{
						mesh = new StaticMeshElement( group.nodes, group );											
					}
					group.collisionMesh = mesh;
				}

				if ( mesh != null )
				{
					// The mesh query gets the original world-space ray endpoints, not the local
					// ones used by the box test.
					hitPoint = CollisionSweep.closestPointOnMesh( mesh, ray.start, ray.end );
					if ( hitPoint != null )
					{
						if ( testOccluders ) 
						{
							float distance = distanceToHit( scene, ray.start, hitPoint, otherMesh );										
							// A tie within 1e-06 keeps the node reachable, and with no occluder
							// hit the 1e12 sentinel never blocks.
							if ( distance + 1e-06f < hitPoint.distance( ray.start ) ) canSeeNode = false;
							else if ( retDistance != null ) retDistance.value = hitPoint.distance(ray.start);
						}
						else
						{
							// Without occluder testing, the reported distance is to the world box
							// center, not to the hit point.
							if ( retDistance != null ) retDistance.value = ray.start.distance( rootNode.getWorldBoundingBox().getCenter() );
						}
					}
					else
					{
						// The segment passed the box but missed the mesh, so the node is not
						// reachable.
						canSeeNode = false;
					}
				}	
			}
			else
			{
				if ( testOccluders )
				{
					// Compare the distance to the nearest occluder with the node's bounding radius

					Vector3 ballSize = rootNode.getWorldBoundingBox().getSize();
					ballSize.scaleInPlace( 0.5f );
					float ballRad = Math.max( Math.max( ballSize.x, ballSize.y ), ballSize.z );						
					// The radius is the largest half extent times sqrt(2): a world box of size
					// (2,4,6) has half extents (1,2,3), so ballRad = sqrt(9 + 9), about 4.24.
					ballRad = (float)Math.sqrt( ballRad * ballRad + ballRad * ballRad );
					Vector3 boxCenter = rootNode.getWorldBoundingBox().getCenter();

					float distance = distanceToHit( scene, ray.start, boxCenter, otherMesh );										
					// dist goes negative when the ray starts inside the ball; no occluder distance
					// is then smaller, so the node stays reachable.
					float dist = boxCenter.distance( ray.start ) - ballRad;

					if ( distance < dist ) canSeeNode = false;						
					else if ( retDistance != null ) retDistance.value = dist;						
				}
				else
				{
					if ( retDistance != null ) retDistance.value = ray.start.distance( rootNode.getWorldBoundingBox().getCenter() );
				}
			}			        						
		}
		
		return canSeeNode;
	}

	@Override
	public SceneAttachment getComponent(Class type) {
		// Only the action list is searched; with no action there is nothing to find.
		if ( action == null ) return null;
		return action.getActionOfType(type);
	}

	@Override
	public InputBehaviour duplicate(SceneManager newScene, int addTexId, int addMatId) {
		// The copy registers itself as a listener on newScene; pickShape is shared, while the
		// action list is copied with ids remapped by addTexId and addMatId.
		CollisionChecker newAction = new CollisionChecker( newScene, true );
		newAction.boxTestOnly = boxTestOnly;
		newAction.testOccluders = testOccluders;
		newAction.action = action != null ? action.copyWithRemappedIds( addTexId, addMatId ) : null;
		newAction.pickShape = pickShape;
		return newAction;
	}

	protected SceneManager scene;
		
	/**
	 * Always registers for input on scene, so scene must not be null.
	 */
	public CollisionChecker( SceneManager scene ) {
		this.scene = scene;
		this.scene.addListener(this);
	}
	
	/**
	 * Registers for input only when addEventListners is true, for subclasses that poll the pointer
	 * instead.
	 */
	public CollisionChecker( SceneManager scene, boolean addEventListners ) {
		this.scene = scene;
		if (addEventListners) {
			this.scene.addListener(this);
		}
	}

	@Override
	public final void onPress(int x, int y, int b) {
		super.onPress(x, y, b);
	}
	
	/**
	 * clickTime holds the Clock.currentMillis value of the last release, or 0 when no click is
	 * pending; clickX and clickY are where it happened.
	 */
	private int clickTime;
	private int clickX;
	private int clickY;
	@Override
	public boolean update( SceneNode renderer, int time ) {
		// A release 1500 ms old or older is ignored but left in place until the next release
		// replaces it.
		if ( ( renderer != null ) &&
				 ( clickTime != 0 ) &&
				 ( Clock.currentMillis() - clickTime < 1500 ) )
		{
			// The click is spent before the hit test, so a click that misses or lands on a hidden
			// node does not stay pending.
			clickTime = 0;
			if ( renderer.visible ) {
				if ( hitsScreenPoint( renderer, clickX, clickY ) ) {
					if ( action != null ) action.applyTo(renderer);
					return true;
				}
			}
		}

		return false;
	}

	protected final boolean hitsScreenPoint( SceneNode renderer, int px, int py ) {		
		if (renderer == null) return false;			
		
		// A text element hit inside its screen rectangle, edges included, succeeds at once;
		// otherwise the 3D test below still runs.
		if ( renderer instanceof TextElement ) {
			Rect bounds = ((TextElement) renderer).getBounds((RenderContext) null);
			if ( ( bounds.x <= px ) && ( bounds.y <= py ) && (bounds.x + bounds.width >= px) && (bounds.y + bounds.height >= py) ) {
				return true;
			}
		}
		
		RenderContext camera = scene.getRenderer();
		
		// Convert the screen position to a point in 3D space

		Vector3 target = null;
		Matrix4 view = null, projection = null;
		if (camera == null) {
			target = null;
		} else
		{
			view = camera.getViewMatrix();
			projection = camera.getProjectionMatrix();
			
			if ( view == null || projection == null ) {				
				target = null;
			} else {				
				Matrix4 viewProjMat = projection.multiply( view );			   
				
				Frustum frustum = new Frustum();
				// extract the six frustum planes from the view-projection matrix
				frustum.planes[2].normal.x = viewProjMat.m03 + viewProjMat.m00;
				frustum.planes[2].normal.y = viewProjMat.m13 + viewProjMat.m10;
				frustum.planes[2].normal.z = viewProjMat.m23 + viewProjMat.m20;
				frustum.planes[2].distance = viewProjMat.m33 + viewProjMat.m30;

				frustum.planes[3].normal.x = viewProjMat.m03 - viewProjMat.m00;
				frustum.planes[3].normal.y = viewProjMat.m13 - viewProjMat.m10;
				frustum.planes[3].normal.z = viewProjMat.m23 - viewProjMat.m20;
				frustum.planes[3].distance = viewProjMat.m33 - viewProjMat.m30;

				frustum.planes[5].normal.x = viewProjMat.m03 - viewProjMat.m01;
				frustum.planes[5].normal.y = viewProjMat.m13 - viewProjMat.m11;
				frustum.planes[5].normal.z = viewProjMat.m23 - viewProjMat.m21;
				frustum.planes[5].distance = viewProjMat.m33 - viewProjMat.m31;

				frustum.planes[4].normal.x = viewProjMat.m03 + viewProjMat.m01;
				frustum.planes[4].normal.y = viewProjMat.m13 + viewProjMat.m11;
				frustum.planes[4].normal.z = viewProjMat.m23 + viewProjMat.m21;
				frustum.planes[4].distance = viewProjMat.m33 + viewProjMat.m31;

				frustum.planes[0].normal.x = viewProjMat.m03 - viewProjMat.m02;
				frustum.planes[0].normal.y = viewProjMat.m13 - viewProjMat.m12;
				frustum.planes[0].normal.z = viewProjMat.m23 - viewProjMat.m22;
				frustum.planes[0].distance = viewProjMat.m33 - viewProjMat.m32;

				frustum.planes[1].normal.x = viewProjMat.m02;
				frustum.planes[1].normal.y = viewProjMat.m12;
				frustum.planes[1].normal.z = viewProjMat.m22;
				frustum.planes[1].distance = viewProjMat.m32;

				for( int i=0; i < 6; ++i )
				{
					Plane p = frustum.planes[i];
					// invl is negative, so each normal is reversed as well as made unit length,
					// and scaling distance by the same factor keeps the plane's points unchanged.
					float invl = (float)-(1.0 / p.normal.length());                
					p.normal = p.normal.scale(invl);
					p.distance *= invl;
				}	
				
				Vector3 startPoint = new Vector3();
				// startPoint is the corner shared by planes 0, 5 and 2. Swapping plane 2 for 3
				// gives the far end of deltaX, and swapping plane 5 for 4 gives the far end of
				// deltaY, so the three corners span a rectangle on plane 0.
				frustum.planes[0].intersectPlanes(frustum.planes[5], frustum.planes[2], startPoint );				
				Vector3 endPoint1 = new Vector3();
				frustum.planes[0].intersectPlanes(frustum.planes[5], frustum.planes[3], endPoint1);				
				Vector3 deltaX = endPoint1.subtract(startPoint);
				Vector3 endPoint2 = new Vector3();
				frustum.planes[0].intersectPlanes(frustum.planes[4], frustum.planes[2], endPoint2);				
				Vector3 deltaY = endPoint2.subtract(startPoint);
				
				int screenWidth = camera.getWidth();
				int screenHeight = camera.getHeight();
				// The pixel picks a point on that rectangle by its fraction of the screen: on an
				// 800x600 screen, px 400 and py 150 give startPoint + 0.5 deltaX + 0.25 deltaY.
				target = startPoint.add(deltaX.scale((float)((double)px / screenWidth))).add( deltaY.scale((float)((double)py / screenHeight)) );
			}
		}
		
	
		if (target == null) return false;
		SceneNode cameraNode = scene.getCamera();
		if(cameraNode == null) return false;

		Vector3 origin = cameraNode.worldTransform.getTranslation();		
		
		Segment ray = new Segment();
		ray.start = origin;
		ray.end = target;

		// retDistance is null because only the yes or no answer is needed here.
		return canReachTarget( scene, renderer, ray, boxTestOnly, testOccluders, pickShape, null );
	}
	
	@Override
	public final void onRelease(int x, int y, int button) {
		// Only the release is recorded; update polls it, so the hit test runs at the next update
		// rather than inside this handler.
		clickX = x;
		clickY = y;		
		clickTime = Clock.currentMillis();				
	}


}
