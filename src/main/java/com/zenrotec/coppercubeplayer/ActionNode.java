/*
 * A scene node that draws nothing itself and is queued on layer 0 only while both visible and
 * activated; its clones share its input, handler and data by reference and get their own copy of
 * the bounding box.
 */
package com.zenrotec.coppercubeplayer;

public final class ActionNode extends SceneNode
{
	private boolean activated;
	private boolean fired = false;
	private Damageable input;
	
	public SceneVisitor handler;
	
	public ActionNode(Damageable input, SceneVisitor e)
	{
		super();
		this.handler = e;
		this.input = input;
	}
	
	public ObjectDescriptor data;
	
	public int width, height;
	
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
		ActionNode n = new ActionNode(this.input, this.handler);
		this.copyInto(n, parent, oldId, newId);
		
		n.width = this.width;
		n.height = this.height;
		
		n.data = this.data;
		
		if (this.boundingBox!=null) n.boundingBox = this.boundingBox.copy();
		
		return n;
	}
	
	@Override
	public final void accept(RenderContext renderer)
	{
	}
	
	@Override
	public final void render(SceneManager mgr)
	{
		if (this.visible)
		if (this.activated)
		{
			// Both flags gate the whole call, so when either is false super.render is skipped as
			// well.
			mgr.addToLayer(this, 0);
			
			super.render(mgr);
		}
	}
}
