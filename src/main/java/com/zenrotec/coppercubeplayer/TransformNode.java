package com.zenrotec.coppercubeplayer;

public final class TransformNode extends SceneNode
{
	public TransformNode()
	{
		super();
		this.transform = new Matrix4();
	}
	
	/** the transform this node represents */ 
	public Matrix4 transform;
	
	/** our bounding box */
	public BoundingBox boundingBox;
	
	@Override
	public final BoundingBox getBoundingBox() { return boundingBox; }
	
	/**
	 * scene node copy
	 */
	@Override
	public final SceneNode createClone(SceneNode parent, int oldId, int newId)
	{
		TransformNode n = new TransformNode();
		this.copyInto(n, parent, oldId, newId);
		
		if (this.boundingBox!=null) n.boundingBox = this.boundingBox.copy();
		if (this.transform!=null) n.transform = this.transform.copy();
		
		return n;
	}
	
	/** returns the local transformation of this node */
	@Override
	public final Matrix4 getLocalTransform()
	{
		return this.transform;
	}
}
