package com.zenrotec.coppercubeplayer;

/**
 * Keyboard walk behaviour. It turns and moves the node passed to update and switches its skinned
 * animation between idle, walk, run and jump. The constructor registers it with the scene so it
 * receives key events.
 */
public class WalkController extends InputBehaviour {
	
	public float walkSpeed;
	public float runSpeed;
	public float turnSpeed;
	public float jumpSpeed;
	public float eyeHeight;
	public Vector3 rotationOffset;
	
	public String idleAnimation;
	public String walkAnimation;
	public String runAnimation;
	public String jumpAnimation;
	public boolean inertia = false;
	public float acceleration;
	public float friction;
	
	
	
	protected boolean leftPressed = false;
	protected boolean rightPressed = false;
	protected boolean forwardPressed = false;
	protected boolean backwardPressed = false;
	protected boolean jumpPressed = false;
	protected float velocity = 0.0f;
	protected boolean lastMoveForward = false;
	
	private boolean enabled = true;
	private float creationTime = Clock.getTime();
	public boolean ownerOnly = false;
	
	
	public WalkController( SceneManager scene ) {
		this.scene = scene;
		this.scene.addListener(this);
	}
	
	protected SceneManager scene;
	
	/**
	 * animType 0 is idle, 1 walk, 2 jump and 3 run. The return value is the track length in ms, (y
	 * - x) * z * 1000, so a track with x=10, y=40, z=0.5 gives 15000. It is 0 when there is no
	 * skinned model or no matching track.
	 */
	private int playAnimation( SceneNode entity, int animType, boolean reversed ) {
		int animationTime = 0;
		
		if ( ( entity != null ) && ( entity instanceof AnimatedSceneNode ) ) {
			AnimatedSceneNode animatedEntity = (AnimatedSceneNode)entity;
			if ( ( animatedEntity != null )	&& ( animatedEntity.model instanceof SkinnedAnimator ) ) {
				SkinnedAnimator model = ((SkinnedAnimator)animatedEntity.model);
				if ( model != null ) {
					String animName = "";
					switch (animType) {
						case 0: animName = idleAnimation; break;
						case 1: animName = walkAnimation; break;
						case 2: animName = jumpAnimation; break;
						case 3: animName = runAnimation; break;
					}
					Waypoint animInfo = model.findTrack( animName );
					if ( animInfo != null ) {
						float speed = 1.0f * animInfo.frameStep;
						if (reversed) speed *= -1.0;
						// The range is reset only when start, end or step differ, so calling this
						// every frame does not restart a clip that is already playing.
						if ( ( animatedEntity.endFrame != animInfo.endFrame ) || ( animatedEntity.startFrame != animInfo.startFrame ) || !FloatUtils.approxEquals(animatedEntity.frameStep, speed) ) {
							animatedEntity.setRange( (int)animInfo.startFrame, (int)animInfo.endFrame );
							// A zero speed keeps the previous frameStep.
							if (speed != 0) animatedEntity.frameStep = speed;
							animatedEntity.pingPong = (animType == 0) || (animType == 1) || (animType == 3);
						}
						animationTime = (int)( ((animInfo.endFrame - animInfo.startFrame) * animInfo.frameStep) * 1000.0f );
					} else {
						// With no matching track, the range collapses to frame 1.
						animatedEntity.setRange(1,1);
						if (animatedEntity != null) animatedEntity.pingPong = false;
					}						
				}
			}
		}
		
		return animationTime;
	}
	
	private void setKeyState( boolean state, int keyCode ) {
		if ( ( keyCode == 37 ) || ( keyCode == 65 ) ) leftPressed = state; // left arrow or A
		if ( ( keyCode == 39 ) || ( keyCode == 68 ) ) rightPressed = state; // right arrow or D
		
		if ( ( keyCode == 38 ) || ( keyCode == 87 ) ) forwardPressed = state; // up arrow or W
		if ( ( keyCode == 40 ) || ( keyCode == 83 ) ) backwardPressed = state; // down arrow or S
		
		if ( keyCode == 32 ) jumpPressed = state; // space
	}

	@Override
	public final InputBehaviour duplicate(SceneManager newScene, int addTexId, int addMatId) {
		// Only configuration is copied. Pressed keys, velocity and timing state start fresh in the
		// copy.
		WalkController newAction = new WalkController(newScene);
		newAction.walkSpeed = walkSpeed;
		newAction.runSpeed = runSpeed;
		newAction.turnSpeed = turnSpeed;
		newAction.jumpSpeed = jumpSpeed;
		newAction.eyeHeight = eyeHeight;
		newAction.rotationOffset = rotationOffset != null ? rotationOffset.copy() : null;
		newAction.idleAnimation = idleAnimation;
		newAction.walkAnimation = walkAnimation;
		newAction.runAnimation = runAnimation;
		newAction.jumpAnimation = jumpAnimation;
		newAction.inertia = inertia;
		newAction.acceleration = acceleration;
		newAction.friction = friction;
		newAction.ownerOnly = ownerOnly;
		return newAction;
	}

	private int lastTick;
	private boolean wasMoving;
	private boolean running;
	@Override
	public final boolean update(SceneNode renderer, int frameDeltaTime) {
		if ( (renderer == null) ) return false;
		
		int timeDelta = Clock.getTime() - lastTick;
		// Capped at 250 ms so that a stall cannot produce one large turn or step.
		if ( timeDelta > 250 ) timeDelta = 250;
		lastTick = frameDeltaTime;
		
		// only react when the camera follows this node
		if ( ownerOnly ) {
			SceneNode owner = renderer.renderContext.getCamera();
			if ( owner != null ) {
				TargetFollowBehaviour targetFollow = (TargetFollowBehaviour)owner.getComponent(TargetFollowBehaviour.class);
				if (targetFollow == null) return false;
				if (targetFollow.getTarget() != renderer) return false;
			}	
		}
		
		boolean result = false;

		Vector3 rotation = renderer.rotation;		 
		if ( leftPressed ) {	
			// turnSpeed is per second: turnSpeed 90 with timeDelta 100 turns 9 units.
			rotation.y -= timeDelta * turnSpeed * 0.001;
			result = true;
		}
		if ( rightPressed ) {			
			rotation.y += timeDelta * turnSpeed * 0.001;
			result = true;
		}
		
	
		Vector3 position = renderer.translation;

		// The heading is local +Z rotated by the node rotation and then by rotationOffset.
		Matrix4 rotMat = new Matrix4();			
		rotMat.setRotation( rotation );
		
		Vector3 direction = new Vector3( 0.0f, 0.0f, 1.0f );
		
		Matrix4 offsetMat = new Matrix4();
		offsetMat.setRotation( rotationOffset );				
		rotMat = rotMat.multiply( offsetMat );							
		rotMat.rotateVector( direction );

		boolean isForward  = forwardPressed;
		boolean isBackward = backwardPressed;
		    			
		// Speeds are units per millisecond of timeDelta.
		float distance = ( timeDelta ) * ( running ? runSpeed : walkSpeed );
		if ( inertia && ( timeDelta != 0 ) )
		{

			if ( isForward || isBackward )
			{
				// On a change of direction, velocity is negated when friction is zero and dropped
				// to zero otherwise. lastMoveForward is true while the last held key was forward.
				if ( lastMoveForward != isForward )
				{
					if ( friction == 0.0f ) 
					{						
						velocity = (float)(velocity * -1.0 );						
					} 
					else 
					{
						velocity = 0.0f;
					}
				}
				lastMoveForward = !isBackward;
				// maxVelocity equals the current speed. Each second adds acceleration *
				// maxVelocity. With walkSpeed 0.01, acceleration 2 and timeDelta 100, each update
				// adds 0.002, so the cap is reached after 5 updates.
				float maxVelocity = distance / timeDelta;
				velocity = (float)( velocity + acceleration * maxVelocity * ( timeDelta / 1000.0 ) );
				if ( velocity > maxVelocity ) velocity = maxVelocity;
			}
			else if ( friction == 0.0f )
			{
				velocity = 0.0f;
			}
			else
			{
				// With keys released, velocity decays by friction * maxVelocity per second and is
				// floored at 0.
				velocity = (float)( velocity - ( distance / timeDelta ) * friction * ( timeDelta / 1000.0 ) );
				if ( velocity < 0.0f ) velocity = 0.0f;
			}
			
			distance = velocity * timeDelta;
		}


		direction.normalizeTo(distance);
		                   
		// With inertia, the node keeps sliding after the keys are released until velocity reaches
		// 0. With no key held, lastMoveForward picks the direction.
		if (isForward || isBackward || (inertia && (velocity != 0.0f)) ) 
		{
		    // We have move
			
			Vector3 directionCopy = direction.copy();
			if (isBackward || (!isForward && !isBackward && !lastMoveForward)) 
			{
				directionCopy.scaleInPlace(-1.0f);
			}
			
			renderer.translation.addInPlace(directionCopy);

			result = true;
			wasMoving = true;
		}

		if (!isForward && !isBackward) 
		{
			// The idle clip is set once when movement stops. It is skipped while a PathFollower
			// reports it is falling.
			if (wasMoving) 
			{				
				PathFollower sceneNodeAnimator = (PathFollower)renderer.getComponent(PathFollower.class);
				if ( sceneNodeAnimator != null ) 
				{
					if ( sceneNodeAnimator.isFalling() ) 
					{
						
					}
					else 
					{
						playAnimation( renderer, 0, false ); // set idle animation	
					}	
				}
				else 
				{
					playAnimation( renderer, 0, false ); // set idle animation	
				}
			    
			    wasMoving = false;
			}
	    }


		if (isForward || isBackward) 
		{
			// animType 3 is used when running and 1 otherwise. Moving backward plays the track in
			// reverse.
			playAnimation( renderer, running ? 3 : 1, isBackward ? true : false );	
			wasMoving = true;
			result = true;
		}
		
		if ( jumpPressed ) 
		{
			// A jump happens only through a PathFollower that is not falling. It jumps with
			// jumpSpeed and plays animType 2.
			PathFollower sceneNodeAnimator = (PathFollower)renderer.getComponent(PathFollower.class);		
			if ( sceneNodeAnimator != null ) 
			{
				if ( sceneNodeAnimator.isFalling() ) 
				{
					
				}
				else 
				{					
					sceneNodeAnimator.jump(jumpSpeed);
					
					playAnimation( renderer, 2, false );
					result = true;
				}	
			}		
		}
		
 
		// The result is true when the node turned, moved or started a move animation.
		return result;
	}

	
	
		
	
	@Override
	public final void onKeyDown( char keyCode ) {
		// Every key event clears running.
		running = false;
		setKeyState( true, keyCode );
	}

	@Override
	public final void onKeyUp( char keyCode ) {		
		running = false;
		setKeyState( false, keyCode );
	}
}
