package com.zenrotec.coppercubeplayer;

public final class Triangle {
  //! Vertices of the triangle
  public Vector3 vertex1;
  public Vector3 vertex2;
  public Vector3 vertex3;
  
  public Triangle() {
	  vertex1 = new Vector3();
	  vertex2 = new Vector3();
	  vertex3 = new Vector3();
  }

  //! Constructor for a triangle with given three vertices
  public Triangle(Vector3 vertex1, Vector3 vertex2, Vector3 vertex3) {
    this.vertex1 = vertex1;
    this.vertex2 = vertex2;
    this.vertex3 = vertex3;
  }

  //! Tests whether two points lie on the same side of the line through lineStart and lineEnd
  public static boolean isOnSameSide(Vector3 p1, Vector3 p2, Vector3 lineStart, Vector3 lineEnd) {
    Vector3 edge = lineEnd.subtract(lineStart);
    Vector3 cp1 = edge.cross(p1.subtract(lineStart));
    Vector3 cp2 = edge.cross(p2.subtract(lineStart));
    // A result of zero counts as the same side, so a point lying on the line passes.
    return cp1.dot(cp2) >= 0.0;
  }

  //! Returns the (not normalized) normal of the triangle
  public final Vector3 getNormal() {
    // Its length is twice the triangle's area. Swapping two vertices flips its direction.
    return vertex2.subtract(vertex1).cross(vertex3.subtract(vertex1));
  }
}
