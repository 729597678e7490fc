package com.zenrotec.coppercubeplayer;

public final class TriggerGroup extends SceneAttachment
{
	public int targetId;
	public boolean useSelf = false;

	// copy of this action

	@Override
	public final SceneAttachment copyWithRemappedIds(int oldId, int newId)
	{
		TriggerGroup copy = new TriggerGroup();
		copy.targetId = this.targetId;
		copy.useSelf = this.useSelf;
		// Only an id equal to oldId is rewritten to newId; every other id, including -1, is
		// copied unchanged.
		if (copy.targetId == oldId) copy.targetId = newId;

		return copy;
	}

	// run the action for the given node

	@Override
	public final void attach(SceneNode node, SceneManager manager)
	{
		if (node == null || manager == null) return;

		SceneNode target = null;
		// useSelf wins over targetId; with useSelf false and targetId -1 there is no target and
		// nothing is reset.
		if (useSelf) target = node;
		else if (this.targetId != -1) target = manager.getNodeById(this.targetId);

		if (target != null)
		{
			// reset all behaviors on target
			for (int i = 0; i < target.components.size(); i++)
			{
				InputBehaviour behavior = (InputBehaviour)target.components.get(i);
				if (behavior != null)
				{
					behavior.reset();
				}
			}
		}
	}
}
