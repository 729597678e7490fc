/*
 * Draws a clickable image and, in mode 0, a second texture shifted by the current tilt. Each
 * accept call tests the pointer against the bounds, fills the hover or background colour, draws
 * the image stretched or fitted, then stores the drawn rectangle in drawnX, drawnY, drawnWidth and
 * drawnHeight. The TouchInputHandler added in the constructor reads those fields and hovered, and
 * writes tiltX and tiltY back.
 */
package com.zenrotec.coppercubeplayer;

public final class ImageWidget extends TextElement
{
	// public fields (data members)
	public Texture texture;
	public int mode = 0;	// 0: joystick sending the arrow keys, 1: button sending the key in index
	public int index = 0; 

	protected float drawnWidth = 0.0f;
	protected float drawnHeight = 0.0f;
	protected float drawnX = 0.0f;
	protected float drawnY = 0.0f;
	protected boolean hovered = false;

	/**
	 * Knob tilt per axis, kept in -1..1 by TouchInputHandler.onDrag; zero on both axes means
	 * centred.
	 */
	protected float tiltX = 0.0f, tiltY = 0.0f;


	@Override
	public final boolean isClickable() { return true; }

	@Override
	public final SceneNode createClone(SceneNode parent, int oldId, int newId)
	{
		ImageWidget obj = new ImageWidget(input, renderContext);
		copyInto(obj, parent, oldId, newId);

		return obj;
	}

	public ImageWidget(Damageable target, SceneManager event)
	{
		super(target);

		// This widget is passed as both owner and target, so the handler reads its own mode, index
		// and drawn rectangle.
		TouchInputHandler handler = new TouchInputHandler(this, event, this);
		addComponent(handler);
	}

	@Override
	public final void accept(RenderContext renderer)
	{
		Rect finalBox = getBounds(renderer);
		Texture activeTexture;
		boolean displayFill;
		int imageWidth;
		int imageHeight;

		if (input != null) {
			int mx = input.getPointerX();
			int my = input.getPointerY();
			// Edges are inclusive, so a pointer exactly on the right or bottom border still
			// hovers.
			hovered = finalBox.x <= mx && finalBox.y <= my && finalBox.x+finalBox.width >= mx && finalBox.y+finalBox.height >= my;
			displayFill = hoverable ? hovered : false;
		} else {
			displayFill = false;
		}

		if (displayFill && hasHoverColor) {
			renderer.fillRectangle(finalBox.x, finalBox.y, finalBox.width, finalBox.height, hoverColor);
		} else if (hasBackground) {
			renderer.fillRectangle(finalBox.x, finalBox.y, finalBox.width, finalBox.height, backgroundColor);
		}

		activeTexture = image;

		if (displayFill && hoverImage != null && useHoverImage) {
			activeTexture = hoverImage;
		}

		imageWidth = 0;
		imageHeight = 0;

		if (activeTexture != null) {
			renderer.setTexture(activeTexture);
			int textureWidth = activeTexture.getWidth();
			int textureHeight = activeTexture.getHeight();

			if (!keepAspect) {
				imageWidth = finalBox.width;
				imageHeight = finalBox.height;
				renderer.drawImage(finalBox.x, finalBox.y, finalBox.width, finalBox.height, activeTexture, null, 1.0f, 1.0f);
			} else if (textureWidth != 0 && textureHeight != 0 && finalBox.height != 0 && finalBox.width != 0) {
				// Fits width first, then shrinks both sides if too tall: a 200x100 texture in a
				// 100x40 box gives height 50, scale 0.8, so 80x40.
				float scale = (float) textureHeight / textureWidth;
				int targetWidth = finalBox.width;
				int targetHeight = (int)(scale * targetWidth);

				if (targetHeight > finalBox.height) {
					float targetScale = (float) finalBox.height / targetHeight;
					targetWidth = (int)(targetWidth * targetScale);
					targetHeight = (int)(targetHeight * targetScale);
				}

				imageWidth = targetWidth;
				imageHeight = targetHeight;
				// The box shrinks to the fitted size so the overlay and recorded rectangle follow
				// the drawn image; with any zero size nothing is drawn and the size stays 0.
				finalBox.width = imageWidth;
				finalBox.height = imageHeight;
				renderer.drawImage(finalBox.x, finalBox.y, finalBox.width, finalBox.height, activeTexture, null, 1.0f, 1.0f);
			}

		}

		drawnWidth = imageWidth;
		drawnHeight = imageHeight;
		drawnX = finalBox.x;
		drawnY = finalBox.y;

		if (mode == 0 && texture != null && activeTexture != null) {
			float offsetX;
			float offsetY;
			float overlayWidth;
			float overlayHeight;

			renderer.setTexture(texture);
			// Each axis is damped by the other, so tilt (1,1) moves about 0.707 per axis.
			offsetX = tiltX * (float) Math.sqrt(1.0 - 0.5 * (tiltY * tiltY));
			offsetY = tiltY * (float) Math.sqrt(1.0 - 0.5 * (tiltX * tiltX));
			// A 32-wide overlay over a 128-wide image drawn 64 wide is drawn 16 wide.
			float scaleX = 1.0f / ((float) activeTexture.getWidth() / texture.getWidth());
			float scaleY = 1.0f / ((float) activeTexture.getHeight() / texture.getHeight());
			overlayWidth = imageWidth * scaleX;
			overlayHeight = imageHeight * scaleY;
			// Offset 1 puts the overlay's centre on the image's right or bottom edge.
			renderer.drawImage(finalBox.x + imageWidth * (1.0f + offsetX) * 0.5f - 0.5f * overlayWidth, finalBox.y + imageHeight * (1.0f + offsetY) * 0.5f - 0.5f * overlayHeight, overlayWidth, overlayHeight, texture, null, 1.0f, 1.0f);
		}

	}

}
