package com.zenrotec.coppercubeplayer;

/**
 * Holds the state of one ellipsoid sweep as plain public fields, with no behaviour.
 */
public final class PathState {
	public double nearestDistance;
	 public Vector3 hitPoint;
	 public double totalLength;
	 public Vector3 normal;
	 public Behavior collision;
	 public Triangle hitTriangle;
	 public Vector3 offset;
	 public Vector3 radius;
	 public Vector3 position;
     public Vector3 displacement;
     public Vector3 tangent;
     public int hitCount;
     public boolean hasHit;

}
