/*
 * Holds one image's rendering state: where its bytes sit in the scene file, its GL name once
 * uploaded, and its size before power-of-two scaling. RenderContext.bind and load move textureId
 * from -2 to either a GL name or 0.
 */
package com.zenrotec.coppercubeplayer;

/**
 * An image used by materials and 2D elements. textureId is the GL texture name; 0 means none, and
 * -2 means the image is still in the scene file (fileOffset, dataLength) and is decoded on first
 * bind.
 */
public final class Texture {
	public String name;
	public byte[] data;
	public boolean embedded;
	public int fileOffset;
	public int dataLength;
	public boolean ready;
	public int textureId;
	public int originalWidth;
	public int originalHeight;

	/** Size of the image as decoded, before any scaling for upload. */
	public final int getWidth() { return originalWidth; }

	public final int getHeight() { return originalHeight; }
}
