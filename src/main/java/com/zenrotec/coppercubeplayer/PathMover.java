package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/**
 * Moves a node in a straight line from startPoint toward endPoint, one stepLength per elapsed
 * millisecond, and can damage Chaser nodes it touches.
 */
public final class PathMover extends InputBehaviour
{
	public Vector3 startPoint;
	public Vector3 endPoint;


	public Vector3 direction;


	public int duration;

	public boolean loop;

	private float pathLength;

	private float stepLength;

	public boolean removeBehaviourOnEnd = false;
	public boolean moveCameraTarget = false;
	public boolean removeOnEnd = false;
	public boolean damageOnHit = false;
	public SceneNode owner = null;
	public int damage = 0;


	public ActionList endActions = null;

	private int startTime;

	/**
	 * Every instance, duplicates included, starts its timer from the clock at construction.
	 */
	public PathMover()
	{
		startTime = Clock.getTime();
	}

	@Override
	public final InputBehaviour duplicate(SceneManager toScene, int syncId, int texId)
	{
		PathMover copy = new PathMover();
		copy.startPoint = startPoint.copy();
		copy.endPoint = endPoint.copy();
		copy.direction = direction.copy();
		copy.pathLength = pathLength;
		copy.stepLength = stepLength;
		copy.duration = duration;
		copy.loop = loop;
		copy.removeBehaviourOnEnd = removeBehaviourOnEnd;
		copy.moveCameraTarget = moveCameraTarget;
		copy.removeOnEnd = removeOnEnd;
		copy.damageOnHit = damageOnHit;
		copy.owner = owner;
		copy.damage = damage;
		copy.endActions = endActions != null ? endActions.copyWithRemappedIds(syncId, texId) : null;
		return copy;
	}

	@Override
	public final boolean update(SceneNode node, int timeMs)
	{
		int timeSinceStart = timeMs - startTime;
		if (timeSinceStart != 0)
		{
			Vector3 offset = startPoint.copy();
			boolean finished = false;
			// The position is elapsed ms modulo duration, times stepLength. With duration 100 and a
			// stepLength of 0.5, 130 ms gives 30 * 0.5 = 15 units along the direction. With
			// loop the position wraps back to the start.
			if (loop || timeSinceStart < duration)
			{
				offset.addInPlace(direction.scale(stepLength * (timeSinceStart % duration)));
			}
			else
			{
				// Without loop, once duration ms have passed the node snaps to endPoint and the
				// move is finished.
				offset = endPoint.copy();
				finished = true;
			}

			if (moveCameraTarget)
			{
				// In this mode the node is aimed at the point instead of moved, and the cast
				// requires it to be a Camera.
				Camera cam = (Camera)node;
				if (cam != null)
				{
					cam.lookAt(offset);
					OrbitCameraController co = (OrbitCameraController)cam.getComponent(OrbitCameraController.class);
					if (co != null)
					{
						co.alignTo(offset);
					}
			
				}
			}
			else
			{
				node.translation = offset;
			}
	
			if (damageOnHit && startTime != timeMs)
			{
				if (node != null)
				{
					node.updateWorldTransform();
					BoundingBox bb = node.getWorldBoundingBox();

					boolean killed = false;

					// Checks the node's world bounds against every node carrying a Chaser except
					// owner. The first overlap deals damage and ends the move.
					ArrayList<SceneNode> nodes = node.renderContext.getNodesWithComponent(Chaser.class);
					for (int i = 0; i < nodes.size(); i++)
					{
						SceneNode n = nodes.get(i);
						if (n != owner)
						{
							Chaser target = (Chaser)n.getComponent(Chaser.class);
							if (target == null || target.isAlive())
							{
								if (bb.intersects(n.getWorldBoundingBox()))
								{
									target.damage(damage, n);
									killed = true;
									break;
								}
							}
						}
					}

					finished = killed || finished;

				}
			}


			if (finished)
			{
				if (node.renderContext != null)
				{
					node.renderContext.lastHitPosition = node.translation.copy();
				}
				if (endActions != null)
				{
					endActions.applyTo(node);
				}
				if (removeBehaviourOnEnd)
				{
					node.removeComponent(this);
				}
				if (removeOnEnd)
				{
					// Only nodes that have a parent are scheduled for removal.
					if (node.parent != null)
					{
						node.renderContext.scheduleRemoval(node, 0);
					}
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Must run after startPoint, endPoint and duration are set and before update. For example, a
	 * length of 50 over a duration of 100 gives a stepLength of 0.5.
	 */
	public final void prepare()
	{
		direction = endPoint.subtract(startPoint);
		pathLength = direction.length();
		direction.normalize();
		stepLength = pathLength / (float)duration;
	}
}
