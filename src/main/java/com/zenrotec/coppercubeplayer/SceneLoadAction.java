package com.zenrotec.coppercubeplayer;

public final class SceneLoadAction extends SceneAttachment
{
	public String sceneName;

	// copy of this action

	@Override
	public final SceneAttachment copyWithRemappedIds(int oldId, int newId)
	{
		SceneLoadAction copy = new SceneLoadAction();
		copy.sceneName = this.sceneName;

		return copy;
	}

	// run the action for the given node

	@Override
	public final void attach(SceneNode node, SceneManager manager)
	{
		if (node == null || manager == null) return;

		// Without a shared loader nothing happens. sceneName is passed on as is, even when null.
		if (ActionList.sharedLoader != null) ActionList.sharedLoader.switchToScene(sceneName);
	}
}
