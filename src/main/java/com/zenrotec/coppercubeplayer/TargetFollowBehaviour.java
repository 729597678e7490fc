package com.zenrotec.coppercubeplayer;

/**
 * Moves an active Camera relative to a target node looked up by id. Nodes that are not cameras are
 * ignored.
 */
public class TargetFollowBehaviour extends InputBehaviour
{
	// settings:
	public int targetId;
	public float maxSpeed = 15f;
	public int moveMode = 0;
	public float heightOffset = 0f;
	public boolean useCollision = false;
	public Behavior collider;
	public Vector3 rotationOffset = new Vector3();
	// internal state:
	private Vector3 offset = new Vector3();
	private Vector3 lookOffset = new Vector3();
	private SceneNode target;
	/**
	 * Wall-clock time of the previous update, used to measure the frame interval.
	 */
	private int lastTime = Clock.getTime();
	public boolean targetBound = false;
	protected boolean snapPending = true;

	@Override
	public final InputBehaviour duplicate(SceneManager context, int time, int flags)
	{
		TargetFollowBehaviour clone = new TargetFollowBehaviour();
		// copy all settings over:
		clone.targetId = this.targetId;
		clone.maxSpeed = this.maxSpeed;
		// rotationOffset is copied so the clone's rotation offset is independent. The collider is
		// shared between clone and original.
		clone.rotationOffset = this.rotationOffset.copy();
		clone.moveMode = this.moveMode;
		clone.heightOffset = this.heightOffset;
		clone.useCollision = this.useCollision;
		clone.collider = this.collider;
		return clone;
	}

	@Override
	public final boolean update(SceneNode node, int time)
	{
		if (node == null)
		{
			return false;
		}

        int newTime = Clock.getTime();
        int interval = newTime - lastTime;
        // Capping the step at 250 ms keeps a long stall from producing one large jump.
        if (interval > 250)
        {
        	interval = 250;
        }
        lastTime = newTime;

        final boolean hasTarget;

        Camera cam = null;
        if (node instanceof Camera)
        {
        	cam = (Camera)node;
        }
        if (cam == null)
        {
        	return false;
        }
        SceneManager ctx = node.renderContext;
		// bind the target once:
		if (!targetBound && targetId != -1 && ctx != null)
		{
			SceneNode newTarget = ctx.getNodeById(targetId);
			if (newTarget != null && newTarget != target)
			{
				target = newTarget;
				snapPending = true;
			}
			// Set even when the lookup fails, so a missing id is not looked up again. A targetId
			// of -1 means no target.
			targetBound = true;
		}

		hasTarget = (target != null);

		// if we have a target, then follow it:
		if (hasTarget)
		{
			boolean changed = false;
			Vector3 originalPos = cam.target.copy();
			// cam.position is rebuilt every frame as target translation plus offset plus
			// heightOffset.
			cam.target = target.worldTransform.getTranslation();
			cam.target.addInPlace(offset);
			cam.target.y += heightOffset;
			if (!cam.target.isEqualTo(originalPos))
			{
				changed = true;
			}

			if (snapPending)
			{
				target.updateWorldTransform();
				cam.updateWorldTransform();
				// Keeps only half the pose height: a pose size of (4, 10, 2) gives an
				// offset of (0, 5, 0).
				offset = target.getBoundingBox().getSize();
				offset.y /= 2f;
				offset.x = 0f;
				offset.z = 0f;
				lastTime = time;
				snapPending = false;
			}

			if (cam.renderContext != null && cam.renderContext.getCamera() != cam)
			{
				// only allow for the active cam:
				return false;
			}

			// lookOffset is recomputed every frame while its components stay zero.
			if (lookOffset.isZero())
			{
				lookOffset = target.worldTransform.getTranslation().subtract(cam.worldTransform.getTranslation());
				// remap the look offset into the target's rotation space
				Matrix4 targetRot = new Matrix4();
				targetRot.setRotation(target.rotation);
				Vector3 localSpace = lookOffset.copy();
				// Multiplies the world-space offset by the target's rotation matrix, one row per
				// component.
				lookOffset.x = localSpace.x * targetRot.m00 + localSpace.y * targetRot.m01 + localSpace.z * targetRot.m02;
				lookOffset.y = localSpace.x * targetRot.m10 + localSpace.y * targetRot.m11 + localSpace.z * targetRot.m12;
				lookOffset.z = localSpace.x * targetRot.m20 + localSpace.y * targetRot.m21 + localSpace.z * targetRot.m22;
			}

			Matrix4 camRot = new Matrix4();
			camRot.setRotation(target.rotation);
			Matrix4 spaceTransform = new Matrix4();
			spaceTransform.setRotation(rotationOffset);
			// Target rotation composed with the extra rotation given by rotationOffset.
			spaceTransform = camRot.multiply(spaceTransform);

			// steer camera toward target; modes: 0-none, 1-stalk, 2-chase
			Vector3 idealPosition = cam.translation.copy();
			switch (moveMode)
			{
			case 1:		// stalk
			{
				// moves the camera in a straight line toward a position relative to the target
				Vector3 idealOffsetLocal = lookOffset.copy();
				spaceTransform.rotateVector(idealOffsetLocal);
				Vector3 worldPos = target.worldTransform.getTranslation();
				Vector3 desiredPosition = worldPos.subtract(idealOffsetLocal);
				Vector3 camPos = cam.worldTransform.getTranslation();
                float dst = camPos.distance(desiredPosition);
                // Beyond 2.2 times the look offset length the camera jumps straight to the desired
                // position instead of easing. For example, an offset length of 10 and a distance
                // of 25 jumps.
                boolean tooFar = (dst > lookOffset.length()*2.2);

				if (!FloatUtils.approxEquals(maxSpeed, 0f) && !tooFar)
				{
					// Speed grows with the square root of the distance: 40 ms, distance 16 and
					// maxSpeed 15 give 0.04*4*15 = 2.4. The cap below keeps it from overshooting.
					float speed = (interval / 1000f) * (float)Math.sqrt(dst) * maxSpeed;
					if (speed > dst)
					{
						speed = dst;
					}
					Vector3 direction = desiredPosition.subtract(cam.translation);
					direction.normalizeTo(speed);
					direction.addInPlace(cam.translation);
					idealPosition = direction;
				}
				else
				{
					idealPosition = desiredPosition.copy();
				}
				break;
			}
			case 2:		// chase
			{
				// direct the camera directly toward a position
				Vector3 worldPos = target.worldTransform.getTranslation();
				idealPosition = worldPos.subtract(lookOffset);
				break;
			}
			}

			// sliding-collision detection:
			if (useCollision && collider != null && !cam.translation.isEqualTo(idealPosition))
			{
				collider.setNode(target);
				Segment seg = new Segment();
				seg.start = cam.target.copy();
				seg.end = idealPosition.copy();
				Vector3 collisionUndo = seg.getVector();
				float collisionMove = collisionUndo.length();
				// The camera keeps a tenth of the look offset length as clearance from geometry.
				float cameraClearance = lookOffset.length() / 10f;
				collisionUndo.normalizeTo(cameraClearance);
				seg.end.addInPlace(collisionUndo);
				Vector3 contactPoint = CollisionSweep.closestPointOnMesh(collider, seg.start, seg.end);
				if (contactPoint != null)
				{
					Vector3 velocity = contactPoint.subtract(seg.start);
					float velDist = velocity.length();
					// Clamped so the excess never goes negative.
					if (velDist < cameraClearance)
					{
						velDist = cameraClearance;
					}
					// keep the clearance from the contact point
					float excess = velDist - cameraClearance;

					// The move never exceeds collisionMove.
					if (excess > collisionMove)
					{
						excess = collisionMove;
					}

					velocity.normalizeTo(excess);
					idealPosition = seg.start.add(velocity);
				}
				// The collider is detached from the target after every sweep.
				collider.setNode(null);
			}

			if (!cam.translation.isEqualTo(idealPosition))
			{
				changed = true;
				cam.translation = idealPosition;
			}
			return changed;
		}
		else
		{
			// no target:
			return false;
		}
	}

	/**
	 * Get the node we're using as the target.
	 * @return the node we're using as a target, or null if there is none.
	 */
	public final SceneNode getTarget()
	{
		return target;
	}
}
