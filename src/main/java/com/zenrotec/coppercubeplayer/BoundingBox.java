/*
 * Axis-aligned box kept as a min and a max corner that grow in place: resetToPoint or reset seeds
 * the corners, then extendPoint and includeBox push them outward one axis at a time. The queries
 * intersects, contains, getCenter, getSize and getCorners only read the two corners. copy and
 * clone build a new box from copy() results of them.
 */
package com.zenrotec.coppercubeplayer;

/**
 * Axis-aligned box held as two corner vectors. minEdge <= maxEdge holds on every axis only after
 * resetToPoint has set both corners to one point.
 */
public final class BoundingBox {
	public Vector3 minEdge;
	public Vector3 maxEdge;
	
	public BoundingBox(){
		this.minEdge = new Vector3();
		this.maxEdge = new Vector3();
		
	}
	
	/**
	 * Each axis is tested on both sides independently, so one point can raise max on one axis and
	 * lower min on another in the same call.
	 */
	private void expandToInclude(float x, float y, float z){
		if (x > this.maxEdge.x) {
			this.maxEdge.x = x;
		}
		if (y > this.maxEdge.y) {
			this.maxEdge.y = y;
		}
		if (z > this.maxEdge.z) {
			this.maxEdge.z = z;
		}
		if (x < this.minEdge.x) {
			this.minEdge.x = x;
		}
		if (y < this.minEdge.y) {
			this.minEdge.y = y;
		}
		if (z < this.minEdge.z) {
			this.minEdge.z = z;
		}
	}
	
	/**
	 * After reset the box is the single point at the origin, so later extendPoint or includeBox
	 * calls always keep the origin inside it.
	 */
	public final void reset() {
		this.maxEdge.set(0.0f, 0.0f, 0.0f);
		this.minEdge.set(0.0f, 0.0f, 0.0f);
	}
	
	/**
	 * Feeding both corners of other is enough, because the box spanned by those two points is the
	 * whole of other.
	 */
	public final void includeBox(BoundingBox other) {
		expandToInclude(other.maxEdge.x, other.maxEdge.y, other.maxEdge.z);
		expandToInclude(other.minEdge.x, other.minEdge.y, other.minEdge.z);
	}
	
	// Collapses the box onto the given point.
	public final void resetToPoint(Vector3 point) {
		this.maxEdge.set(point.x, point.y, point.z);
		this.minEdge.set(point.x, point.y, point.z);
	}
	
	public final BoundingBox copy() {
		BoundingBox box = new BoundingBox();
		box.maxEdge = this.maxEdge.copy();
		box.minEdge = this.minEdge.copy();
		return box;
	}
	
	public final void extendPoint(Vector3 point) {
		if (point.x > this.maxEdge.x) {
			this.maxEdge.x = point.x;
		}
		if (point.y > this.maxEdge.y) {
			this.maxEdge.y = point.y;
		}
		if (point.z > this.maxEdge.z) {
			this.maxEdge.z = point.z;
		}
		if (point.x < this.minEdge.x) {
			this.minEdge.x = point.x;
		}
		if (point.y < this.minEdge.y) {
			this.minEdge.y = point.y;
		}
		if (point.z < this.minEdge.z) {
			this.minEdge.z = point.z;
		}
	}
	
	/**
	 * Bounds are inclusive, so boxes that only touch on a face count as intersecting.
	 */
	public final boolean intersects(BoundingBox other) {
		return this.minEdge.x <= other.maxEdge.x && this.minEdge.y <= other.maxEdge.y && this.minEdge.z <= other.maxEdge.z && this.maxEdge.x >= other.minEdge.x && this.maxEdge.y >= other.minEdge.y && this.maxEdge.z >= other.minEdge.z;
	}
	
	/**
	 * Halves the sum of the two corners: min (0,0,0) and max (2,4,6) give (1,2,3).
	 */
	public final Vector3 getCenter() {
		Vector3 center = this.minEdge.add(this.maxEdge);
		center.scaleInPlace(0.5f);
		return center;
	}
	
	public final boolean contains(Vector3 point) {
		return point.x >= this.minEdge.x && point.x <= this.maxEdge.x && point.y >= this.minEdge.y && point.y <= this.maxEdge.y && point.z >= this.minEdge.z && point.z <= this.maxEdge.z;
	}
	
	public final Object clone() {
		return copy();
	}
	
	public final Vector3 getSize() {
		return this.maxEdge.subtract(this.minEdge);
	}
	
	/**
	 * pos2 is the center minus max, which is the negated half-size, so pos + pos2 picks the min
	 * coordinate and pos - pos2 the max on each axis. With min (0,0,0) and max (2,4,6), the first
	 * corner is (0,0,0) and the last is (2,4,6), and the first four share min x.
	 */
	public final Vector3[] getCorners() {
		Vector3 pos = getCenter();
		Vector3 pos2 = pos.subtract(this.maxEdge);
		return new Vector3[] { new Vector3(pos.x + pos2.x, pos.y + pos2.y, pos.z + pos2.z), new Vector3(pos.x + pos2.x, pos.y - pos2.y, pos.z + pos2.z), new Vector3(pos.x + pos2.x, pos.y + pos2.y, pos.z - pos2.z), new Vector3(pos.x + pos2.x, pos.y - pos2.y, pos.z - pos2.z), new Vector3(pos.x - pos2.x, pos.y + pos2.y, pos.z + pos2.z), new Vector3(pos.x - pos2.x, pos.y - pos2.y, pos.z + pos2.z), new Vector3(pos.x - pos2.x, pos.y + pos2.y, pos.z - pos2.z), new Vector3(pos.x - pos2.x, pos.y - pos2.y, pos.z - pos2.z) };
	}

}
