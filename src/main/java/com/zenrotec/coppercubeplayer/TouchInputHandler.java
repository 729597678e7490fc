/*
 * Turns presses and drags on an ImageWidget into key-down and key-up events for the widget's
 * camera and the scene manager. onPress and onRelease track the press, onDrag writes the widget's
 * tilt, and each update derives which keys should be held, sending events only when a key's state
 * changes.
 */
package com.zenrotec.coppercubeplayer;

public final class TouchInputHandler extends InputBehaviour 
{
	final ImageWidget owner;

	protected boolean pressed = false;
	protected ImageWidget target;
	protected SceneManager inputSource;

	protected boolean[] keyStates;
	protected Vector2[] directions;

	public TouchInputHandler(ImageWidget owner, SceneManager inputSource, ImageWidget target) 
	{
		super();
		this.owner = owner;
		this.target = target;
		this.inputSource = inputSource;
		this.inputSource.addListener(this);
		keyStates = new boolean[255];
		int index;

		for (index = 0; index < 255; index++) {
			keyStates[index] = false;
		}

		directions = new Vector2[4];
		directions[0] = new Vector2(-1.0f, 0.0f);
		directions[1] = new Vector2(0.0f, -1.0f);
		directions[2] = new Vector2(1.0f, 0.0f);
		directions[3] = new Vector2(0.0f, 1.0f);
	}

	/**
	 * The key must be 0..254 to index keyStates; repeating the current state sends nothing.
	 */
	private void setKeyState(boolean state, int key) 
	{
		if (keyStates[key] != state) {
			keyStates[key] = state;

			if (state) {
				if (owner.renderContext.getCamera() != null) {
					owner.renderContext.getCamera().dispatchKeyDown((char) key);
				}
				inputSource.dispatchChar((char) key);
			} else {
				if (owner.renderContext.getCamera() != null) {
					owner.renderContext.getCamera().dispatchKeyUp((char) key);
				}
				inputSource.dispatchCharUp((char) key);
			}
		}

	}

	@Override
	public final boolean update(SceneNode node, int dt) 
	{
		boolean stillActive = true;

		// Button mode holds the key in target.index while pressed and hovering.
		if (owner.mode == 1) {
			setKeyState(pressed && target.hovered, target.index);
		} else if (!((float) Math.sqrt((target.tiltX * target.tiltX) + (target.tiltY * target.tiltY)) < 0.3f) && pressed) {
			for (int direction = 0; direction < 4; direction++) {
				float diffX = directions[direction].x - target.tiltX;
				float diffY = directions[direction].y - target.tiltY;
				// Direction index 0..3 maps to key 0x25..0x28 in the order of the directions
				// array.
				setKeyState(Math.sqrt((diffX * diffX) + (diffY * diffY)) < 1.0d, direction + 0x25);
			}
		} else {
			// Without a press the tilt is recentred; either way all four direction keys are
			// released.
			if (!pressed) {
				stillActive = !(target.tiltX == 0.0f || target.tiltY == 0.0f);
				target.tiltX = 0.0f;
				target.tiltY = 0.0f;
			}
			setKeyState(false, 0x25);
			setKeyState(false, 0x26);
			setKeyState(false, 0x27);
			setKeyState(false, 0x28);
		}

		return stillActive;
	}

	@Override
	public final void onDrag(int x, int y)
	{
		float relX;
		float relY;

		// Maps the pointer across the drawn image to -1..1: drawnX 100, width 200 and x 250 give
		// 0.75, then 0.5; zero sizes are skipped to avoid dividing by zero.
		if (pressed && target.hovered && target.drawnWidth != 0.0f && target.drawnHeight != 0.0f) {
			relX = x - target.drawnX;
			relY = y - target.drawnY;
			target.tiltX = relX / target.drawnWidth;
			target.tiltY = relY / target.drawnHeight;
			target.tiltX = FloatUtils.clamp(target.tiltX, 0.0f, 1.0f);
			target.tiltY = FloatUtils.clamp(target.tiltY, 0.0f, 1.0f);
			target.tiltX = (target.tiltX * 2.0f) - 1.0f;
			target.tiltY = (target.tiltY * 2.0f) - 1.0f;
		}

	}

	@Override
	public final void onPress(int x, int y, int button) 
	{
		pressed = true;
	}

	@Override
	public final void onRelease(int x, int y, int button) 
	{
		pressed = false;
	}

}
