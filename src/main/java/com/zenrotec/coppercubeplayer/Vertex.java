/*
 * Per-vertex data for mesh parts, packed by RenderContext.upload into the GL vertex buffer; color
 * defaults to opaque white.
 */
package com.zenrotec.coppercubeplayer;

/**
 * Mesh vertex. color is ARGB. uv is the same object as the initial texCoord.
 */
public final class Vertex {
	public Vector3 position = new Vector3();
	public Vector3 normal = new Vector3();
	public int color = 0xFFFFFFFF;
	public Vector2 texCoord = new Vector2();
	public Vector2 texCoord2 = new Vector2();
	/**
	 * uv shares the object texCoord holds at construction; assigning a new object to texCoord
	 * later does not update uv.
	 */
	public Vector2 uv = texCoord;

	public static Vertex create() {
		return new Vertex();
	}
}
