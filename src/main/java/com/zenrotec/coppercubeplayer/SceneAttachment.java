package com.zenrotec.coppercubeplayer;

/**
 * Base attachment: attach does nothing and copyWithRemappedIds returns null, so callers must handle null.
 */
public class SceneAttachment
{
	public void attach(SceneNode node, SceneManager renderContext)
	{
		// base attachments have no effect
	}

	/**
	 * Copy with node id oldId changed to newId. The base implementation returns null.
	 */
	public SceneAttachment copyWithRemappedIds(int oldId, int newId)
	{
		return null;
	}
}
