/*
 * Line segment between two points, each starting as a new Vector3.
 */
package com.zenrotec.coppercubeplayer;

public final class Segment {
	public Vector3 start = new Vector3();
	public Vector3 end = new Vector3();
	
	public final Vector3 getVector () {
		return end.subtract( start );
	}

}
