/*
 * Represents a plane in normal-plus-distance form, used to tell which side a point lies on and to
 * find the single point where three planes meet.
 */
package com.zenrotec.coppercubeplayer;

/**
 * The points p with normal.dot(p) + distance = 0.
 */
public final class Plane {
	public Vector3 normal = new Vector3();
	public float distance;

	/**
	 * Moves the plane through p, keeping its normal.
	 */
	public final void setOrigin(Vector3 p) {
		distance = -normal.dot(p);
	}

	/**
	 * Positive on the side the normal points to; in units of the normal's length.
	 */
	public final float signedDistance(Vector3 p) {
		return normal.dot(p) + distance;
	}

	/**
	 * Writes the point common to this plane, o1 and o2 into out. The three normals must not lie
	 * in one plane.
	 */
	public final void intersectPlanes(Plane o1, Plane o2, Vector3 out) {
		Vector3 c12 = o1.normal.cross(o2.normal);
		Vector3 c20 = o2.normal.cross(normal);
		Vector3 c01 = normal.cross(o1.normal);
		float det = normal.dot(c12);
		// Vector form of Cramer's rule: p = -(d0 (n1 x n2) + d1 (n2 x n0) + d2 (n0 x n1)) / (n0 .
		// (n1 x n2)); det is zero when the three normals share a plane, which is why the
		// documented precondition matters.
		Vector3 p = c12.scale(-distance).add(c20.scale(-o1.distance)).add(c01.scale(-o2.distance)).scale(1.0f / det);
		out.copyFrom(p);
	}
}
