/*
 * Sets which frame range an animated node plays, along with its ping-pong flag. The range comes
 * from a named track of its skinned model or from the special names all and none.
 */
package com.zenrotec.coppercubeplayer;

public final class SetSizeAction extends SceneAttachment
{
	public int targetId;
	public boolean useSelf = false;
	public boolean pingPong = false;
	public String trackName;

	// copy of this action

	@Override
	public final SceneAttachment copyWithRemappedIds(int oldId, int newId)
	{
		SetSizeAction copy = new SetSizeAction();
		copy.targetId = this.targetId;
		copy.useSelf = this.useSelf;
		copy.pingPong = this.pingPong;
		copy.trackName = this.trackName;
		if (copy.targetId == oldId) copy.targetId = newId;

		return copy;
	}

	// run the action for the given node

	@Override
	public final void attach(SceneNode node, SceneManager manager)
	{
		if (node == null || manager == null) return;

		SceneNode source = null;
		if (useSelf) source = node;
		else if (this.targetId != -1) source = manager.getNodeById(this.targetId);

		if (source != null)
		{
			AnimatedSceneNode target = null;
			if (source instanceof AnimatedSceneNode) target = (AnimatedSceneNode)source;

			if (target != null)
			{
				SkinnedAnimator animator = (SkinnedAnimator)target.model;
				if (animator != null)
				{
					Waypoint marker = animator.findTrack(this.trackName);
					if (marker != null)
					{
						// Frames are truncated to int, e.g. a track from 10.7 to 20.2 plays 10 to
						// 20; a frameStep of 0 keeps the node's current step.
						target.setRange((int)marker.startFrame, (int)marker.endFrame);
						if (marker.frameStep != 0) target.frameStep = marker.frameStep;
						target.pingPong = this.pingPong;
					}
					else
						if (trackName != null)
						{
							// Matching is case-insensitive, so All or NONE also work; any other
							// unknown name leaves the node unchanged.
							String compareName = this.trackName.toLowerCase();
							if (compareName.equals("all"))
							{
								// Plays from frame 0 to the model's frame count, using timeOffset
								// as the step only when it is non-zero.
								target.setRange(0, animator.getFrameCount());
								if (animator.timeOffset != 0) target.frameStep = animator.timeOffset;
								target.pingPong = this.pingPong;
							}
							else
								if (compareName.equals("none"))
								{
									target.setRange(0, 0);
									target.pingPong = this.pingPong;
								}
						}
				}
			}
		}
	}
}
