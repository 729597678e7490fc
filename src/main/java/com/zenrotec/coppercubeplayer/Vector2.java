/*
 * Mutable pair of float coordinates, zero by default; set and the two-argument constructor assign
 * x and y directly.
 */
package com.zenrotec.coppercubeplayer;

public final class Vector2 {
  public float x = 0.0F;
  public float y = 0.0F;

  public Vector2() {
    this.x = 0.0f;
    this.y = 0.0f;
  }

  public Vector2(float x, float y) {
    this.x = x;
    this.y = y;
  }

  public final void set(float x2, float y2) {
    x = x2;
    y = y2;
  }
}
