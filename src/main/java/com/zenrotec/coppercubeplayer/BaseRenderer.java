package com.zenrotec.coppercubeplayer;

/**
 * The Damageable getters report pointer state: whether the pointer is down, the press start x/y,
 * the current x/y and the dirty flag, and the graphics width and height.
 */
public class BaseRenderer implements Damageable 
{

	// handle for the render loop we present our scene with
	protected RenderContext graphics;

	// the scene we currently show
	protected SceneObject currentEntry;

	// if nothing else is there to be shown
	protected String notFoundMessage;

	private int lastId = -1;
	private int startX;
	private int startY;
	private boolean dirty = true;
	private boolean finished = false;
	private boolean pointerDown = false;
	protected boolean paused = false;
	private int currentX;
	private int currentY;

	public void requestRedraw() 
	{
	}

	public final void onWheel(int level)
	{
		if (currentEntry != null && currentEntry.renderContext != null) {
			if (currentEntry.renderContext.getCamera() != null) {
				currentEntry.renderContext.getCamera().dispatchWheel(level);
			}
		}
	}

	public final void setGraphics(RenderContext rc)
	{
		graphics = rc;
	}

	public boolean handleResize(int width, int height)
	{
		if (graphics != null) {
			// requestRedraw runs only when there is no graphics context.
			return graphics.handleResize(width, height);
		}

		requestRedraw();
		return false;
	}

	protected void onBeforeRender() 
	{
	}

	public final void onPointerPress(int newX, int newY)
	{
		// in a mouse or touch event we always have a potential event
		// forwarding to the copperlicht application as camera control
		// so let's forward to the camera
		dirty = true;
		// The start point is recorded once per press, until onPointerRelease clears pointerDown.
		if (!pointerDown) {
			pointerDown = true;
			startX = newX;
			startY = newY;
		}

		currentX = newX;
		currentY = newY;

		if (currentEntry != null && currentEntry.renderContext != null) {
			if (currentEntry.renderContext.getCamera() != null) {
				currentEntry.renderContext.getCamera().dispatchPointerPress(newX, newY);
			}

			currentEntry.renderContext.dispatchPress(newX, newY);
		}

	}

	protected void onAfterRender() 
	{
	}

	public final void onPointerRelease(int newX, int newY)
	{
		dirty = true;
		pointerDown = false;
		currentX = newX;
		currentY = newY;

		if (currentEntry != null && currentEntry.renderContext != null) {
			if (currentEntry.renderContext.getCamera() != null) {
				currentEntry.renderContext.getCamera().dispatchPointerRelease(newX, newY);
			}

			currentEntry.renderContext.dispatchRelease(newX, newY);
		}

	}

	/**
	 * Acts as a pointer move. It changes neither the start point nor the dirty flag.
	 */
	public final void onPointerMove(int newX, int newY)
	{
		currentX = newX;
		currentY = newY;

		if (currentEntry != null && currentEntry.renderContext != null) {
			if (currentEntry.renderContext.getCamera() != null) {
				currentEntry.renderContext.getCamera().dispatchPointerMove(newX, newY);
			}

			currentEntry.renderContext.dispatchMove(newX, newY);
		}

	}

	public final boolean isFinished() { return finished; }

	public final RenderContext getGraphics()
	{
		return graphics;
	}

	public final void render()
	{
		try {
			onBeforeRender();

			// Nothing is drawn while paused or before a scene is current. The before and after
			// hooks still run.
			if (!paused && currentEntry != null) {
				Clock.markPause();
				graphics.begin();
				if (currentEntry.renderContext.updateFrame(graphics)) {
					graphics.setLevel(currentEntry.id);
					currentEntry.renderContext.render(graphics);
					graphics.end();
				}
			}

			onAfterRender();
		} catch (Exception ex) {
			String error = "problem rendering:" + ex;
			System.out.println(error);
		}
	}

	@Override
	public final boolean isPointerDown() { return pointerDown; }

	@Override
	public final int getPressX() { return startX; }

	@Override
	public final int getPressY() { return startY; }

	@Override
	public final boolean isPointerDirty() { return dirty; }

	@Override
	public final int getPointerX() { return currentX; }

	@Override
	public final int getPointerY() { return currentY; }

	@Override
	public final void resetPressPoint() 
	{
		// Moves the start point to the current pointer position.
		startX = currentX;
		startY = currentY;
	}

	@Override
	public final int getViewWidth() { return graphics != null ? graphics.width : 0; }

	@Override
	public final int getViewHeight() { return graphics != null ? graphics.height : 0; }

	@Override
	public final void requestQuit() 
	{
		// Nothing shown here clears finished again.
		finished = true;
	}

}
