package com.zenrotec.coppercubeplayer;

public final class SpriteNode extends SceneNode
{
	public SpriteNode()
	{
		super();
		this.light = new KeyFrame();
	}
	
	/** our light */ 
	public KeyFrame light;
	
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
		SpriteNode n = new SpriteNode();
		this.copyInto(n, parent, oldId, newId);
		
		if (this.light!=null) n.light = this.light.copy();
		if (this.boundingBox!=null) n.boundingBox = this.boundingBox.copy();
		
		return n;
	}
	
	@Override
	public final void accept(RenderContext renderer)
	{
		renderer.addLight(this.light);
	}
	
	@Override
	public final void render(SceneManager mgr)
	{
		// Lights are queued on layer 3.
		if (this.visible)
			mgr.addToLayer(this, 3);
		
		// Children render and the light position is refreshed from the world translation even
		// when this node is invisible.
		super.render(mgr);
		
		this.light.position = this.worldTransform.getTranslation();
	}
}
