/*
 * Holds six planes, all created in the constructor so each slot starts non-null.
 */
package com.zenrotec.coppercubeplayer;

public final class Frustum {
  public Plane planes[] = new Plane[6];

  public Frustum() {
    for (int i = 0; i < 6; ++i) {
      planes[i] = new Plane();
    }
  }
}
