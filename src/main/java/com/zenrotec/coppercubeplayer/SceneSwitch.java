/*
 * When triggered with a node and a manager, this looks up targetId and, if that node is an
 * ExtendedSceneNode, asks the shared loader to switch to it as the camera.
 */
package com.zenrotec.coppercubeplayer;

public final class SceneSwitch extends SceneAttachment
{
	public int targetId;

	// copy of this action

	@Override
	public final SceneAttachment copyWithRemappedIds(int oldId, int newId)
	{
		SceneSwitch copy = new SceneSwitch();
		copy.targetId = this.targetId;
		if (copy.targetId == oldId) copy.targetId = newId;

		return copy;
	}

	// run the action for the given node

	@Override
	public final void attach(SceneNode node, SceneManager manager)
	{
		if (node == null || manager == null) return;

		SceneNode target = null;
		if (targetId != -1) target = manager.getNodeById(targetId);
		// Any other node type, or a missing node, leaves the view unchanged.
		if (target instanceof ExtendedSceneNode)
		{
			if (ActionList.sharedLoader != null) ActionList.sharedLoader.switchToCamera((ExtendedSceneNode)target);
		}
	}
}
