/*
 * A Camera subclass with an extra enabled flag. Its clone copies that flag and the lens values,
 * and makes fresh copies of the target, up vector, projection and view matrices and bounding box.
 */
package com.zenrotec.coppercubeplayer;

public final class ExtendedSceneNode extends Camera
{    
	public boolean enabled;
	
	/**
	 * scene node copy
	 */
	@Override
	public final SceneNode createClone(SceneNode parent, int oldId, int newId)
	{
		ExtendedSceneNode n = new ExtendedSceneNode();
		this.copyInto(n, parent, oldId, newId);
		
		n.enabled = this.enabled;
		
		if (this.target!=null) n.target = this.target.copy();
		if (this.upVector!=null) n.upVector = this.upVector.copy();
		if (this.projectionMatrix!=null) n.projectionMatrix = this.projectionMatrix.copy();
		if (this.viewMatrix!=null) n.viewMatrix = this.viewMatrix.copy();
		
		n.fieldOfView = this.fieldOfView;
		n.aspectRatio = this.aspectRatio;
		n.nearPlane = this.nearPlane;
		n.farPlane = this.farPlane;
		
		if (this.boundingBox!=null) n.boundingBox = this.boundingBox.copy();
		
		return n;
	}	
}
