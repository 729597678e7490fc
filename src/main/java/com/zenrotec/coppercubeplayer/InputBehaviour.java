package com.zenrotec.coppercubeplayer;

/**
 * An input behaviour performs a continuous effect on a node and may react to
 * keyboard, pointer and wheel input. The base implementation does nothing.
 */
public class InputBehaviour
{
	/**
	 * The base returns null, so callers must treat null as "no such component".
	 */
	public SceneAttachment getComponent(Class klass)
    {
    	return null;
    }

    /**
     * Creates a behaviour state for a node, copying over all settings, if any.
     */
	public InputBehaviour duplicate(SceneManager context, int time, int flags)
    {
        // The base returns null, so any behaviour that must survive cloning has to override
        // duplicate.
        return null;
    }

	/**
	 * Resets the behaviour to the beginning of the effect.
	 */
	public void reset()
	{

	}

	/**
	 * Updates the node; returns whether it was changed.
	 */
	public boolean update(SceneNode node, int time)
	{
		// False means the node was left unchanged.
		return false;
	}

	/**
	 * Handle a key release
	 */
	public void onKeyUp(char ch)
	{
	}

	/**
	 * Handle a key press
	 */
	public void onKeyDown(char ch)
	{
	}

	/**
	 * Handle a mouse/touch-screen press
	 */
	public void onPress(int x, int y, int button)
	{
	}

	/**
	 * Handle a mouse/touch-screen drag
	 */
	public void onDrag(int x, int y)
	{

	}

	/**
	 * Handle a mouse/touch-screen release
	 */
	public void onRelease(int x, int y, int button)
	{

	}

	/**
	 * Handle a mouse wheel event
	 */
	public void onWheel(int direction)
	{

	}
}
