package com.zenrotec.coppercubeplayer;

/**
 * Holds per-path movement state as plain public fields, with no behaviour.
 */
public final class PathState {
	public double elapsed;
	 public Vector3 velocity;
	 public double totalLength;
	 public Vector3 normal;
	 public Behavior easing;
	 public Triangle animation;
	 public Vector3 offset;
	 public Vector3 startPoint;
	 public Vector3 controlPoint;
     public Vector3 endPoint;
     public Vector3 tangent;
     public int stepCount;
     public boolean finished;

}
