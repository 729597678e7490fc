/*
 * Base behavior whose methods do nothing: getNode returns null, setNode ignores its node, and
 * execute drops the bounding box and mesh flag before calling process.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class Behavior {
	
	public SceneNode getNode()
	{
		return null;
	}

	/**
	 * Default implementation forwards to process().
	 */
	public void execute(BoundingBox boundingBox, Matrix4 absoluteTransformation, ArrayList deepTransformations, boolean isMesh)
	{
	  process(absoluteTransformation, deepTransformations);
	}
	
	public void process(Matrix4 absoluteTransformation, ArrayList deepTransformations) {}

	public void setNode(SceneNode node)
	{
		
	}
}
