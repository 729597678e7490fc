/*
 * Mutable 3D float vector. Methods that return a new Vector3 (copy, scale, add, subtract,
 * multiply, divide, cross) leave this vector alone, while the InPlace variants change it and
 * return nothing, and scaleSelf, addToSelf and normalizeTo change it and return this for chaining.
 * Square roots use FloatMath.sqrt.
 */
package com.zenrotec.coppercubeplayer;

import android.util.FloatMath;

public final class Vector3 {
  public float x = 0.0F;
  public float y = 0.0F;
  public float z = 0.0F;

  public Vector3() {
    this.x = 0.0f;
    this.y = 0.0f;
    this.z = 0.0f;
  }

  public Vector3(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  final public Vector3 copy() {
    return new Vector3(x, y, z);
  }

  final public Vector3 normalizeTo(float targetLength) {
    // Example: (3, 0, 4) with targetLength 10 has nc2 25, so nc is 10 / 5 = 2 and the result is
    // (6, 0, 8).
    float nc2 = x * x + y * y + z * z;

    // vectors of (nearly) zero length are left unchanged
    if (!(nc2 > -0.0000001f && nc2 < 0.0000001f)) {
      float nc = targetLength / FloatMath.sqrt(nc2);
      x *= nc;
      y *= nc;
      z *= nc;
    }

    return this;
  }

  final public void set(float x2, float y2, float z2) {
    x = x2;
    y = y2;
    z = z2;
  }

  final public void copyTo(Vector3 out) {
    out.x = x;
    out.y = y;
    out.z = z;
  }

  final public void normalize() {
    // The threshold on the squared length covers lengths below about 0.000316; for example (0, 3,
    // 4) becomes (0, 0.6, 0.8).
    float nc2 = x * x + y * y + z * z;

    // vectors of (nearly) zero length are left unchanged
    if (!(nc2 > -0.0000001f && nc2 < 0.0000001f)) {
      float nc = 1.0f / FloatMath.sqrt(nc2);

      x *= nc;
      y *= nc;
      z *= nc;
    }
  }

  final public Vector3 scale(float scalar) {
    return new Vector3(x * scalar, y * scalar, z * scalar);
  }
  
  final public void scaleInPlace(float scalar)
  {
    x *= scalar;
    y *= scalar;
    z *= scalar;
  }
  
  final public Vector3 scaleSelf(float scalar)
  {
    x *= scalar;
    y *= scalar;
    z *= scalar;
    return this;
  }

  final public Vector3 subtract(Vector3 vect) {

    return new Vector3(x - vect.x, y - vect.y, z - vect.z);
  }
  
  final public void subtractInPlace(Vector3 vect) {

    x = x - vect.x; y = y - vect.y; z = z - vect.z;
  }

  final public Vector3 add(Vector3 vect) {

    return new Vector3(x + vect.x, y + vect.y, z + vect.z);
  }
  
  final public void addInPlace(Vector3 vect) {

    x = x + vect.x; y = y + vect.y; z = z + vect.z;
  }
  
  final public Vector3 addToSelf(Vector3 vect) {

    x = x + vect.x; y = y + vect.y; z = z + vect.z;
    
    return this;
  }

  /**
   * distance and distanceTo compute the same value; distanceSquared skips the square root, which
   * is enough for comparing distances.
   */
  final public float distance(Vector3 vector) {
    float a = vector.x - x;
    float b = vector.y - y;
    float c = vector.z - z;
    return FloatMath.sqrt(a * a + b * b + c * c);
  }
  
  final public float distanceTo(Vector3 vector) {
    float a = vector.x - x;
    float b = vector.y - y;
    float c = vector.z - z;
   
    return FloatMath.sqrt(a * a + b * b + c * c);
  }
  
  final public float distanceSquared(Vector3 vector) {
    float a = vector.x - x;
    float b = vector.y - y;
    float c = vector.z - z;
    return a * a + b * b + c * c;
  }

  final public float dot(Vector3 vect) {
    return x * vect.x + y * vect.y + z * vect.z;
  }

  final public void multiplyInPlace(Vector3 vect) {
    x *= vect.x;
    y *= vect.y;
    z *= vect.z;
  }
  
  final public Vector3 multiply(Vector3 vect) {

    return new Vector3(x * vect.x, y * vect.y, z * vect.z);
  }
  
  final public Vector3 divide(Vector3 vect) {

    // Component-wise division; a zero component in vect gives an infinite or NaN component under
    // float rules.
    return new Vector3(x / vect.x, y / vect.y, z / vect.z);
  }

  final public Vector3 cross(Vector3 vect) {
    // Example: (1, 0, 0) cross (0, 1, 0) gives (0, 0, 1).
    return new Vector3(y * vect.z - vect.y * z, z * vect.x - vect.z * x, x * vect.y - vect.x * y);
  }

  final public boolean isEqualTo(Vector3 vect) {
    // Each component is compared with FloatUtils.approxEquals, so tiny differences still count as
    // equal.
    if (FloatUtils.approxEquals(x, vect.x) && FloatUtils.approxEquals(y, vect.y) && FloatUtils.approxEquals(z, vect.z)) 
      return true;

    return false;
  }

  final public boolean isZero() {
    return FloatUtils.isZero(x) && FloatUtils.isZero(y) && FloatUtils.isZero(z);
  }

  final public Object clone() {
    return this.copy();
  }

  final public float length() {
    return FloatMath.sqrt(x * x + y * y + z * z);
  }
  
  final public float lengthSquared() {
    return x * x + y * y + z * z;
  }

  final public void copyFrom(Vector3 vector) {
    x = vector.x;
    y = vector.y;
    z = vector.z;
  }

  final public void rotateY(float degrees) {
    // 0.017453292 converts degrees to radians; for example (1, 0, 0) rotated by 90 becomes about
    // (0, 0, 1), and y is kept.
    float rad = degrees * 0.017453292F;
    float c = (float) Math.cos(rad);
    float s = (float) Math.sin(rad);
    float newX = c * x - s * z;
    float newZ = c * z + s * x;

    // Store result
    this.set(newX, y, newZ);

  }
  
  final public Vector3 toAngles()
  {
    Vector3 result = new Vector3();
    // 57.295776 converts radians to degrees; y is the heading from atan2(x, z), wrapped into 0 up
    // to 360.
    result.y = (float) Math.atan2(x, z) * 57.295776F;
    if (result.y < 0) result.y += 360.0f;
    if (result.y >= 360) result.y -= 360.0f;


    Vector3 vn = new Vector3(x, 0.0f, z);
    // x is the angle of the horizontal length against y minus 90, kept in 0 up to 360; for example
    // (0, 1, 0) gives atan2(0, 1) = 0, then -90, then 270.
    result.x = (float) Math.atan2(vn.length(), y) * 57.295776F - 90.0f;
    if (result.x < 0) result.x += 360.0f;
    if (result.x >= 360) result.x -= 360.0f;
    
    return result;
  }

  final public String toString() {
    return "(x: " + x + " y:" + y + " z:" + z + ")";
  }
}
