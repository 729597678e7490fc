/*
 * Holds a rotation as a quaternion, converts it to and from X-then-Y-then-Z Euler angles, and
 * blends two rotations by spherical interpolation. setEuler and toEuler both follow the element
 * layout of Matrix4.setRotation, so angles survive a round trip through either form. interpolate
 * reads both inputs before writing, so it may overwrite one of them.
 */
package com.zenrotec.coppercubeplayer;

/**
 * Rotation quaternion (x, y, z vector part, w scalar part), identity by default. A point p is
 * turned as q p q^-1, which for setEuler equals Matrix4.setRotation of the same angles in degrees.
 */
public final class Quaternion {
	public float x = 0.0f;
	public float y = 0.0f;
	public float z = 0.0f;
	public float w = 1.0f;

	public final Quaternion copy() {
		Quaternion q = new Quaternion();
		q.x = x;
		q.y = y;
		q.z = z;
		q.w = w;
		return q;
	}

	/**
	 * Angles in radians, applied as Matrix4.setRotation applies them: first about X, then Y,
	 * then Z (q = qz * qy * qx).
	 */
	public final void setEuler(float ax, float ay, float az) {
		// Half angles are used because a quaternion turns a point by twice the angle it encodes;
		// for example ax = pi/2 with ay = az = 0 gives x = sin(pi/4) ≈ 0.707 and w ≈ 0.707.
		double cx = Math.cos(ax * 0.5), sx = Math.sin(ax * 0.5);
		double cy = Math.cos(ay * 0.5), sy = Math.sin(ay * 0.5);
		double cz = Math.cos(az * 0.5), sz = Math.sin(az * 0.5);
		x = (float)(sx * cy * cz - cx * sy * sz);
		y = (float)(cx * sy * cz + sx * cy * sz);
		z = (float)(cx * cy * sz - sx * sy * cz);
		w = (float)(cx * cy * cz + sx * sy * sz);
	}

	/**
	 * The inverse of setEuler, in radians: Y in -pi/2..pi/2, X and Z in -pi..pi. At Y = +-90
	 * degrees only X - Z (or X + Z) is fixed, and any pair giving the same rotation may come back.
	 */
	public final void toEuler(Vector3 out) {
		double x = this.x, y = this.y, z = this.z, w = this.w;
		// The elements of Matrix4.setRotation's matrix for this rotation, named as there.
		double m00 = 1.0 - 2.0 * (y * y + z * z), m01 = 2.0 * (x * y + w * z), m02 = 2.0 * (x * z - w * y);
		double m10 = 2.0 * (x * y - w * z), m11 = 1.0 - 2.0 * (x * x + z * z), m12 = 2.0 * (y * z + w * x);
		double m20 = 2.0 * (x * z + w * y), m21 = 2.0 * (y * z - w * x), m22 = 1.0 - 2.0 * (x * x + y * y);
		// For a pure X turn m12 = sin(ax) and m22 = cos(ax), so atan2 returns the X angle directly
		// and keeps its sign across all four quadrants.
		double ax = Math.atan2(m12, m22);
		double sx = Math.sin(ax), cx = Math.cos(ax);
		// Y from atan2 rather than asin(m02), which loses precision near +-90 degrees; Z is taken
		// with X already removed, so the three stay one rotation even where X is poorly defined.
		out.x = (float)ax;
		out.y = (float)Math.atan2(-m02, Math.sqrt(m00 * m00 + m01 * m01));
		out.z = (float)Math.atan2(sx * m20 - cx * m10, cx * m11 - sx * m21);
	}

	/**
	 * Writes the spherical interpolation from a (t = 0) to b (t = 1) along the shorter arc into
	 * this; a and b may be this.
	 */
	public final void interpolate(Quaternion a, Quaternion b, float t) {
		// All eight components are copied into locals before any field is written, which is what
		// lets a or b be this.
		float ax = a.x, ay = a.y, az = a.z, aw = a.w;
		float bx = b.x, by = b.y, bz = b.z, bw = b.w;
		float cos = ax * bx + ay * by + az * bz + aw * bw;
		// q and -q are the same rotation; flipping b keeps the turn below 180 degrees.
		if (cos < 0.0f) {
			cos = -cos;
			bx = -bx; by = -by; bz = -bz; bw = -bw;
		}
		float ka = 1.0f - t, kb = t;
		// Nearly equal rotations: sin(angle) is too small to divide by, a straight blend is as good.
		if (cos < 0.9999f) {
			double angle = Math.acos(cos);
			double sin = Math.sin(angle);
			// Example: cos = 0 (a 90 degree quaternion angle) and t = 0.5 give angle = pi/2 and
			// sin = 1, so ka = kb = sin(pi/4) ≈ 0.707 and the result stays unit length.
			ka = (float)(Math.sin((1.0 - t) * angle) / sin);
			kb = (float)(Math.sin(t * angle) / sin);
		}
		x = ka * ax + kb * bx;
		y = ka * ay + kb * by;
		z = ka * az + kb * bz;
		w = ka * aw + kb * bw;
	}
}
