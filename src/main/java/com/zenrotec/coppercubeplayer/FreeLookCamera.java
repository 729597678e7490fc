package com.zenrotec.coppercubeplayer;

/**
 * Camera controller without movement keys that turns by pointer input.
 */
public final class FreeLookCamera extends OrbitCameraController
{
	public FreeLookCamera(Camera camera, Damageable tracker)
	{
		super(camera, tracker);
		// While disabled, movement keys and jump are ignored and wheel zoom always applies.
		enabled = false;
		zoomEnabled = true;
		firstFrame = false;
		resetPending = false;
		useLookAt = true;
	}

	/**
	 * An empty override, so initialized is never set.
	 */
	@Override
    protected final void ensureInit()
	{
	}

	@Override
	public final boolean update(SceneNode node, int time)
	{
		return super.update(node, time);
	}
}
