package com.zenrotec.coppercubeplayer;

/**
 * Base attachment: attach does nothing and withSize returns null, so callers must handle null.
 */
public class SceneAttachment
{
	public void attach(SceneNode node, SceneManager renderContext)
	{
		// base attachments have no effect
	}

	/**
	 * Size hint for the attached component. The base implementation returns null.
	 */
	public SceneAttachment withSize(int width, int height)
	{
		return null;
	}
}
