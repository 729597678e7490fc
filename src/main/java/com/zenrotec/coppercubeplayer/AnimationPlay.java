/*
 * Moves a camera's target when triggered. The camera comes from the triggering node or from a node
 * id, and the destination is worked out from mode and vector. The target is then either set at
 * once or handed to a PathMover that animates it there.
 */
package com.zenrotec.coppercubeplayer;

public final class AnimationPlay extends SceneAttachment
{
	/**
	 * Selects how vector is read: 0 as a world point, 1 as an offset from the camera's
	 * translation, 2 as an offset from another node's translation.
	 */
	public int mode = 0; // 0..2
	public int targetId;
	public int otherId;
	public boolean useSelf = false;
	public boolean useSelfAsOther = false;
	public Vector3 vector;
	public boolean animated = false;
	public int duration = 0;

	// copy of this action

	@Override
	public final SceneAttachment copyWithRemappedIds(int oldId, int newId)
	{
		AnimationPlay copy = new AnimationPlay();
		copy.mode = this.mode;
		copy.targetId = this.targetId;
		copy.otherId = this.otherId;
		copy.useSelf = this.useSelf;
		copy.useSelfAsOther = this.useSelfAsOther;
		copy.vector = (this.vector != null) ? this.vector.copy() : null;
		copy.animated = this.animated;
		copy.duration = this.duration;
		// Both node ids follow the same rule: only a value equal to oldId becomes newId.
		if (copy.targetId == oldId) copy.targetId = newId;
		if (copy.otherId == oldId) copy.otherId = newId;

		return copy;
	}

	// run the action for the given node

	@Override
	public final void attach(SceneNode node, SceneManager manager)
	{
		if (node == null || manager == null) return;

		SceneNode source = null;
		if (useSelf) source = node;
		else if (targetId != -1) source = manager.getNodeById(targetId);

		// Only a Camera source is acted on; any other node type, or no node, makes the action do
		// nothing.
		Camera target = source instanceof Camera ? (Camera)source : null;
		if (target != null)
		{
			// This value is kept when mode is outside 0..2, or when mode 2 finds no other node, so
			// the target stays where it is.
			Vector3 destination = target.getTarget().copy(); // default: current position
			switch (mode)
			{
			case 0: // world
				destination = vector.copy();
				break;
			case 1: // relative
				destination = target.translation.add(vector);
				break;
			case 2: // relative to
				SceneNode other = null;
				if (useSelfAsOther) other = node;
				else if (otherId != -1) other = manager.getNodeById(otherId);
				if (other != null)
				{
					destination = other.translation.add(vector);
				}
				break;
				}

			if (destination != null)
			{
				// apply destination to node
				if (animated && duration > 0)
				{
					PathMover mover = new PathMover();
					mover.startPoint = target.getTarget().copy();
					mover.endPoint = destination;
					mover.duration = duration;
					mover.removeBehaviourOnEnd = true;
					mover.moveCameraTarget = true;
					mover.prepare();
					target.addComponent(mover);
				}
				else
				{
					target.lookAt(destination);
					OrbitCameraController controller = (OrbitCameraController)target.getComponent(OrbitCameraController.class);
					if (controller != null) controller.alignTo(destination);
				}
			}
		}
	}
}
