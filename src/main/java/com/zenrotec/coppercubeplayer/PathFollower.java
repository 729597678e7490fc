package com.zenrotec.coppercubeplayer;

/**
 * Moves a node each frame by a per-second gravity, remembers the previous position and reports
 * whether it is falling.
 */
public class PathFollower extends InputBehaviour
{
	public Vector3 ellipsoidRadius;
	public Vector3 offset;
	public Vector3 gravity;
	public Vector3 lastPosition;
	public boolean alignToGround;
	public Behavior collision;
	public float step;

	private int lastTime;
	private boolean falling;
	private int fallStartTime;

	private SceneNode target;

	public PathFollower()
	{
		reset();
	}

	@Override
	public final InputBehaviour duplicate(SceneManager toScene, int syncId, int texId)
	{
		PathFollower copy = new PathFollower();
		copy.ellipsoidRadius = ellipsoidRadius.copy();
		copy.gravity = gravity.copy();
		copy.offset = offset.copy();
		copy.lastPosition = lastPosition != null ? lastPosition.copy() : null;
		copy.alignToGround = alignToGround;
		copy.collision = collision;
		return copy;
	}

	@Override
	public final void reset()
	{
		target = null;
		lastTime = Clock.getTime();
	}
	private float remaining = 0;
	/**
	 * Only takes effect while no earlier jump is still counting down. The value is stored times
	 * 100 and then counted down in milliseconds, so 2.5 gives 250 ms.
	 */
	public final void jump(float jumpSpeed)
	{
		if (remaining == 0)
		{
			remaining = jumpSpeed * 100;
		}
	}

	@Override
	public final boolean update(SceneNode node, int timeMs)
	{
		if (collision == null)
		{
			return false;
		}
		// Caps the frame time at 150 ms, so a long pause such as a 400 ms gap moves the node only
		// as far as 150 ms would.
		final int MAX_DELTA_MS = 150;
		boolean dirty = false;
		int delta = timeMs - lastTime;
		if (delta > MAX_DELTA_MS)
		{
			delta = MAX_DELTA_MS;
		}
		lastTime = timeMs;
		// When this behaviour moves to another node, lastPosition is reset so the offset is not
		// measured from the old node.
		if (target != node)
		{
			target = node;
			lastPosition = target.translation.copy();
		}
		target.translation.copy();
		Vector3 offsetPos = target.translation.subtract(lastPosition);
		Vector3 speedVector = gravity.scale(delta);
		if (!falling)
		{
			// Gravity is per second: a gravity of 2 over a 16 ms frame gives a step of 0.032.
			speedVector.scaleInPlace(0.001f);
		}
		else
		{
			// While falling, the scale is the seconds spent falling, capped at 5, instead of 0.001,
			// so the fall speeds up the longer the node falls.
			float timeFallingSeconds = (timeMs - fallStartTime) / 1000.0f;
			final float MAX_WAIT_SECONDS = 5.0f;
			speedVector.scaleInPlace(timeFallingSeconds > MAX_WAIT_SECONDS ? MAX_WAIT_SECONDS : timeFallingSeconds);
		}
		if (remaining > 0)
		{
			speedVector.subtractInPlace(gravity.scale(delta * remaining * 0.001f));
			// The countdown is floored at zero, which lets jump start a new one.
			remaining -= delta;
			if (remaining < 0) remaining = 0;
		}
		Vector3 targetPos = offsetPos.add(speedVector);
		if (!targetPos.isZero())
		{
			step = ellipsoidRadius.length() * 0.000001f;
			Camera cam = node instanceof Camera ? (Camera)node : null;
			Vector3 camPos = null;
			if (cam != null)
			{
				camPos = cam.target.subtract(cam.translation);
			}
			Triangle hit = new Triangle();
			DoubleValue distance = new DoubleValue();
			distance.value = 0;
			collision.setNode(node);

			Vector3 result = CollisionSweep.sphereCast(collision, lastPosition.subtract(offset), ellipsoidRadius, targetPos, hit, distance, step, speedVector);
			collision.setNode(null);
			result.addInPlace(offset);
			// fallStartTime is taken only on the change into the falling state, so the fall timer
			// runs from the first falling frame.
			if (distance.value < 0.5)
			{
				falling = false;				
			}
			else
			{
				if (!falling)
				{
					fallStartTime = timeMs;
				}
				falling = true;
			}

			if (node.translation.isEqualTo(result))
			{
				return dirty;
			}
			node.translation = result.copy();
			if (alignToGround)
			{
				if (!falling && (!hit.vertex1.isZero() || !hit.vertex2.isZero() || !hit.vertex3.isZero()))
				{
					float ry = node.rotation.y;
					Vector3 center = hit.vertex1.add(hit.vertex2).add(hit.vertex3);
					center.scaleInPlace(1.0f / 3.0f);
					// rotate triangle as if node is not rotated.
					hit.vertex1.x -= center.x;
					hit.vertex1.z -= center.z;
					hit.vertex2.x -= center.x;
					hit.vertex2.z -= center.z;
					hit.vertex3.x -= center.x;
					hit.vertex3.z -= center.z;
					hit.vertex1.rotateY(ry);
					hit.vertex2.rotateY(ry);
					hit.vertex3.rotateY(ry);
					hit.vertex1.x += center.x;
					hit.vertex1.z += center.z;
					hit.vertex2.x += center.x;
					hit.vertex2.z += center.z;
					hit.vertex3.x += center.x;
					hit.vertex3.z += center.z;
					Vector3 n = hit.getNormal();
					Vector3 rot = new Vector3();
					// 57.295776 converts radians to degrees. Pitch and roll follow the surface
					// normal, and the yaw stays as it was.
					rot.x = (float)Math.atan2(n.z, n.y) * 57.295776f;
					rot.y = node.rotation.y;
					rot.z = (float)-Math.atan2(n.x, n.y) * 57.295776f;
					node.rotation = rot;
				}
			}

			if (cam != null && camPos != null)
			{
				boolean hasChaseController = false;
				for (int i = 0; i < node.components.size(); i++)
				{
					// The cast requires every component on the node to be an InputBehaviour.
					InputBehaviour c = (InputBehaviour)node.components.get(i);
					if (c instanceof ChaseCameraController)
					{
						hasChaseController = true;
						break;
					}
				}
				// move the camera target along unless a ChaseCameraController is attached
				if (!hasChaseController)
				{
					cam.target = node.translation.add(camPos);
				}
			}
		}

		dirty = !lastPosition.isEqualTo(node.translation);
		// Stored after the comparison, so the next frame's offset is measured from this frame's
		// position.
		lastPosition = node.translation.copy();
		return dirty;
	}

	public final boolean isFalling()
	{
		return falling;
	}
}
