/*
 * Draws a camera-facing textured quad. The constructor builds a four-vertex, two-triangle mesh
 * with fixed texture coordinates. Each accept call rebuilds the vertex positions in world space
 * from the camera's position, target and up vector, then draws them under a fresh Matrix4. render
 * queues the node on layer 5 when its material is transparent and on layer 0 otherwise. Clones get
 * their own mesh and a copy of the material.
 */
package com.zenrotec.coppercubeplayer;

/**
 * billboard scene node - aka always facing to the camera
 */
public final class BillboardNode extends SceneNode
{
	/** the width of the visual */
	public float width;
	/** the height of the visual */
	public float height;
	
	/** always face the camera on the local y axis */
	public boolean bottomAligned;
	
	public BillboardNode()
	{
		super();
		
		// Indices 0,2,1 and 0,3,2 split the quad into two triangles over vertices ordered
		// top-right, bottom-right, bottom-left, top-left.
		this.mesh.indices = new int[6];
		this.mesh.indices[0] = 0;
		this.mesh.indices[1] = 2;
		this.mesh.indices[2] = 1;
		this.mesh.indices[3] = 0;
		this.mesh.indices[4] = 3;
		this.mesh.indices[5] = 2;
		
		this.quadTopRight = Vertex.create();		
		this.quadBottomRight = Vertex.create();
		this.quadBottomLeft = Vertex.create();
		this.quadTopLeft = Vertex.create();
		
		// Top-right maps to texture (1,1) and bottom-left to (0,0), so v grows toward the top of
		// the quad.
		this.quadTopRight.texCoord.x = 1;
		this.quadTopRight.texCoord.y = 1;
		this.quadBottomRight.texCoord.x = 1;
		this.quadBottomRight.texCoord.y = 0;
		this.quadBottomLeft.texCoord.x = 0;
		this.quadBottomLeft.texCoord.y = 0;
		this.quadTopLeft.texCoord.x = 0;
		this.quadTopLeft.texCoord.y = 1;
		
		this.mesh.vertices = new Vertex[4];
		
		// The mesh array holds the same Vertex objects as the quad fields, so accept updates the
		// mesh by writing through those fields.
		this.mesh.vertices[0] = this.quadTopRight;
		this.mesh.vertices[1] = this.quadBottomRight;
		this.mesh.vertices[2] = this.quadBottomLeft;
		this.mesh.vertices[3] = this.quadTopLeft;
	}
	
	/** the quad mesh */
	private MeshPart mesh = new MeshPart();
	
	private Vertex quadTopRight;
	private Vertex quadBottomRight;
	private Vertex quadBottomLeft;
	private Vertex quadTopLeft;
	
	/** the material of the billboard */
	private RenderState material = new RenderState();
	
	@Override
	public final RenderState getMaterial(int meshNumber) { return this.material; }
	
	/** our bounding box */
	public BoundingBox boundingBox;
	
	@Override
	public final BoundingBox getBoundingBox() { return boundingBox; }
	
	/** Returns the number of materials */
	@Override
	public final int getMaterialCount()
	{
		return 1;
	}
	
	/**
	 * scene node copy
	 */
	@Override
	public final SceneNode createClone(SceneNode parent, int oldId, int newId)
	{
		BillboardNode n = new BillboardNode();
		this.copyInto(n, parent, oldId, newId);
		
		n.width = this.width;
		n.height = this.height;
		
		n.bottomAligned = this.bottomAligned;
		
		if (this.material!=null) n.material = this.material.copy();
		if (this.boundingBox!=null) n.boundingBox = this.boundingBox.copy();
		
		return n;
	}
	
	/**
	 * frame cycle callback
	 */
	@Override
	public final void accept(RenderContext renderer)
	{
		// Without a camera nothing is drawn this frame.
		Camera camera = this.renderContext.getCamera();
		
		if (camera!=null)
		{
			Vector3 vFront;
			Vector3 vUp;
			Vector3 vRight;
			
			Vector3 vRel = this.worldTransform.getTranslation(); //position of the node
			Vector3 vCA = camera.worldTransform.getTranslation(); //position of the camera
			Vector3 target = camera.getTarget(); //camera target position
			Vector3 up = camera.getUpVector(); //camera up vector
			
			vFront = target.subtract(vCA); //center at origin
			
			vFront.normalize();
			
			// vRight is perpendicular to both up and the view direction; when they are parallel
			// the cross product is zero, and up with its x and y swapped is used as a substitute.
			vRight = up.cross(vFront);
			
			if (vRight.length()==0) //up vector parallel to the view direction
				vRight.set(up.y, up.x, up.z);			
			
			vRight.normalize();
			
			// After scaling, vRight and vUp are half-extents of length width/2 and height/2, so
			// the node position plus or minus each gives the four corners centred on the node.
			vRight.scaleInPlace(this.width*0.5f);
			vUp = vRight.cross(vFront);
			
			vUp.normalize();
			vUp.scaleInPlace(this.height*0.5f);
			
			if (this.bottomAligned)
			{
				// The vertical half-extent becomes a fixed world-Y vector of length height/2
				// instead of the camera-derived one, while the horizontal extent still follows the
				// camera.
				vUp.set(0, -0.5f*this.height, 0);
			}
			
			vFront.scaleInPlace(1); //depth
			
			this.quadTopRight.position.copyFrom(vRel);
			this.quadTopRight.position.addInPlace(vRight);
			this.quadTopRight.position.addInPlace(vUp);
					
			this.quadBottomRight.position.copyFrom(vRel);
			this.quadBottomRight.position.addInPlace(vRight);
			this.quadBottomRight.position.subtractInPlace(vUp);
					
			this.quadBottomLeft.position.copyFrom(vRel);
			this.quadBottomLeft.position.subtractInPlace(vRight);
			this.quadBottomLeft.position.subtractInPlace(vUp);
					
			this.quadTopLeft.position.copyFrom(vRel);
			this.quadTopLeft.position.subtractInPlace(vRight);
			this.quadTopLeft.position.addInPlace(vUp);	
			
			this.mesh.setDirty(true, false);
			
			// Vertex positions were already computed in world coordinates, so the node's own world
			// transform is not applied here.
			renderer.setWorldTransform(new Matrix4());
			
			this.mesh.material = this.material;
			
			renderer.setMaterial(this.mesh.material);
			renderer.drawMesh(this.mesh);
		}
	}
	

	@Override
	public final void render(SceneManager mgr)
	{
		if (this.visible)
		{
			if (this.material.isTransparent())
				mgr.addToLayer(this, 5);
			else
				mgr.addToLayer(this, 0);
			
			super.render(mgr);
		}
	}
}
