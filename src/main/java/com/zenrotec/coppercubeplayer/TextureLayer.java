/*
 * A SceneObject that also carries a texture with offsets, a tiling flag and a frame size.
 */
package com.zenrotec.coppercubeplayer;

public final class TextureLayer extends SceneObject {
	public Texture texture;
	public int offsetX;
	public int offsetY;
	public boolean tiled;
	public int frameWidth;
	public int frameHeight;
}
