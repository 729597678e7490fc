/*
 * Base animation with a name and a child list; it reports zero frames and a fresh bounding box,
 * and clone copies only the name.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class AnimationBase {
	public String name;
	public ArrayList children;

	public int getFrameCount() {
		return 0;
	}

	public BoundingBox getBoundingBox() {
		BoundingBox box = new BoundingBox();
		return box;
	}

	@Override
	public Object clone() {
		AnimationBase clone = new AnimationBase();
		clone.name = this.name;
		return clone;
	}
}
