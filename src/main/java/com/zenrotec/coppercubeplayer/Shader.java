/*
 * Record of the two GL buffer names of one mesh part and the context count they belong to.
 */
package com.zenrotec.coppercubeplayer;

/**
 * GL buffers holding an uploaded MeshPart. generation tells which GL context created them.
 */
public final class Shader {
	public int vertexBuffer;
	public int indexBuffer;
	public int generation;
}
