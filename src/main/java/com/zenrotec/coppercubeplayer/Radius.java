/*
 * Fires a hit along a segment. The start and direction come from the node chosen by originId
 * (optionally aimed along the camera view), else from the triggering node's attacking Chaser, else
 * from the camera. The segment is stretched to range and shortened by obstacles. Mode 1 then
 * spawns a clone of the spawnId node that travels the segment carrying damage and end actions,
 * while mode 0 damages the nearest living Chaser node the segment reaches.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class Radius extends SceneAttachment
{
	public int mode = 0;
	public int damage = 0;
	public int spawnId = -1;
	public float range = 100;
	public int originId = -1;
	public boolean useCamera = false;
	public Vector3 rotation = null;
	public ActionList actionList;
	public float projectileSpeed;
	public Vector3 offset = new Vector3();

	/**
	 * Returns the nearest reachable collider other than exclude, skipping Chasers that are not
	 * alive; starting closestDist at length ignores hits farther than length. On a hit the segment
	 * is shortened in place to end there, e.g. start (0,0,0), end (100,0,0) and a hit at 40 give
	 * end (40,0,0).
	 */
	private static SceneNode findClosestHit(Segment segment, ArrayList colliders, float length, SceneNode exclude, SceneManager manager)
	{
		SceneNode closest = null;
		float closestDist = length;

		for (int i = 0; i < colliders.size(); i++)
		{
			if (colliders.get(i) == exclude) continue;

			Chaser chaser = (Chaser)((SceneNode)colliders.get(i)).getComponent(Chaser.class);
			if (chaser != null)
			{
				if (!chaser.isAlive()) continue;
			}

			DoubleValue dist = new DoubleValue();
			if (CollisionChecker.canReachTarget(manager, (SceneNode)colliders.get(i), segment, false, false, null, dist))
			{
				if (dist.value < closestDist)
				{
					closestDist = (float)dist.value;
					closest = (SceneNode)colliders.get(i);
				}
			}
		}

		if (closest != null)
		{
			// clip
			Vector3 scaled = segment.getVector();
			scaled.normalizeTo(closestDist);
			segment.end = segment.start.add(scaled);
		}

		return closest;
	}

	/**
	 * Shortens the segment in place to the first obstacle found by the navigation of the first
	 * collider's Chaser; only that first entry is consulted, and an empty list or missing
	 * navigation leaves it unchanged.
	 */
	private static void clipSegment(Segment segment, ArrayList colliders, float length, SceneManager manager)
	{
		if (colliders.size() == 0) return;

		SceneNode first = (SceneNode)colliders.get(0);
		Chaser chaser = (Chaser)first.getComponent(Chaser.class);
		if (chaser != null)
		{
			Behavior b = chaser.navigation;
			if (b != null)
			{
				float l = CollisionChecker.distanceToHit(manager, segment.start, segment.end, b);
				if (l < length)
				{
					// clip
					Vector3 scaled = segment.getVector();
					scaled.normalizeTo(l);
					segment.end = segment.start.add(scaled);
				}
			}
		}
	}

	public final float getRange()
	{
		return this.range;
	}

	// copy of this action

	@Override
	public final SceneAttachment copyWithRemappedIds(int oldId, int newId)
	{
		Radius copy = new Radius();
		copy.mode = this.mode;
		copy.damage = this.damage;
		copy.projectileSpeed = this.projectileSpeed;
		copy.spawnId = this.spawnId;
		copy.range = this.range;
		copy.originId = this.originId;
		copy.useCamera = this.useCamera;
		// rotation is assigned, not copied, so the copy and this action share one Vector3.
		copy.rotation = this.rotation;
		// Ids inside the action list are remapped with the same oldId and newId values.
		copy.actionList = (this.actionList != null) ? this.actionList.copyWithRemappedIds(oldId, newId) : null;
		copy.offset = this.offset.copy();
		if (copy.spawnId == oldId) copy.spawnId = newId;
		if (copy.originId == oldId) copy.originId = newId;

		return copy;
	}

	// run the action for the given node

	@Override
	public final void attach(SceneNode node, SceneManager manager)
	{
		if (manager == null) return;

		// choose start and Endpoint
		Segment seg = new Segment();
		boolean ok = false;
		SceneNode origin = null;
		ArrayList nodes = manager.getNodesWithComponent(Chaser.class);
		// radius is a projectile weapon
		if (originId != -1)
		{
			// from object with origin
			origin = manager.getNodeById(originId);
			if (origin != null)
			{
				Matrix4 m;

				seg.start = origin.getBoundingBox().getCenter();
				// shiftedStart is the same object as seg.start, so the offset and world transform
				// applied to it move seg.start itself.
				Vector3 shiftedStart = seg.start;
				shiftedStart.addInPlace(offset);
				origin.worldTransform.transformPointInPlace(shiftedStart);
				Camera cam = manager.getCamera();
				if ((useCamera) && (cam != null))
				{
					// shoot from camera length
					Segment camseg = new Segment();
					camseg.start = cam.worldTransform.getTranslation();
					camseg.end = cam.getTarget();
					// The camera ray is laid out range units toward the camera target, then
					// clipped by obstacles and by the nearest hit other than origin. Only the
					// shortened end is used, not the returned node, and it becomes the aim point
					// for seg.
					camseg.end = camseg.start.add(camseg.getVector().normalizeTo(this.range));
					clipSegment(camseg, nodes, range, manager);
					findClosestHit(camseg, nodes, range, origin, manager);
					seg.end = camseg.end;
				}
				else
				{
					// shoot from object length
					m = origin.worldTransform;
					if (rotation != null)
					{
						Matrix4 tm = new Matrix4();
						tm.setRotation(rotation);
						m = m.multiply(tm);
					}
					// The direction is the local x axis turned by the origin's world transform
					// plus the optional extra rotation; its length is fixed later at range.
					seg.end.set(1, 0, 0);
					m.rotateVector(seg.end);
					seg.end.addInPlace(seg.start);
				}
				ok = true;
			}
		}
		else
		{
			if (node != null)
			{
				origin = node;
				Chaser chaser = (Chaser)origin.getComponent(Chaser.class);
				if (chaser != null)
				{
					if (chaser.isAttacking())
					{
						seg = chaser.getSegment();
						ok = true;
					}
				}
			}
		}

		if (ok == false)
		{
			Camera cam = manager.getCamera();
			if (cam != null)
			{
				origin = cam;
				seg.start = cam.worldTransform.getTranslation();
				seg.end = cam.getTarget();
				ok = true;
			}
		}

		if (ok)
		{
			// Whatever the source, the end is placed range away from the start, then clipped
			// against obstacles.
			Vector3 scaled = seg.getVector();
			scaled.normalizeTo(this.range);
			seg.end = seg.start.add(scaled);
			clipSegment(seg, nodes, range, manager);
			if (mode == 1)
			{
				SceneNode toSpawn = null;
				if (spawnId != -1)
				{
					toSpawn = manager.getNodeById(spawnId);
				}

				// spawn object in scene at hitposition without weapon
				if (toSpawn != null)
				{
					SceneNode spawned = toSpawn.createClone(manager.getRoot(), -1, -1);
					manager.getRoot().addChild(spawned);
					if (spawned != null)
					{
						// The clone starts at the segment start facing along the segment, with its
						// id set to -1 and its name emptied.
						spawned.translation = seg.start;
						spawned.updateWorldTransform();
						spawned.visible = true;
						spawned.id = -1;
						spawned.name = "";
						spawned.rotation = seg.getVector().toAngles();

						float speed = projectileSpeed;
						// A speed of 0 falls back to 1 to avoid an unbounded duration. For
						// example, a segment of length 100 at speed 4 gives 25 ms.
						if (speed == 0) speed = 1.0f;
						PathMover mov = new PathMover();
						mov.startPoint = seg.start;
						mov.endPoint = seg.end;
						mov.duration = (int)(seg.getVector().length() / speed);
						mov.removeBehaviourOnEnd = true;
						mov.prepare();
						mov.damageOnHit = true;
						mov.owner = node;
						mov.damage = damage;
						mov.removeOnEnd = true;
						mov.endActions = actionList;
						spawned.addComponent(mov);
					}
				}
			}
			else if (mode == 0)
			{
				// Mode 0 is an instant hit. The hit point goes into manager.lastHitPosition before damage
				// is applied. Modes other than 0 and 1 do nothing after clipping.
				SceneNode hitNode = Radius.findClosestHit(seg, nodes, this.range, origin, manager);
				if (hitNode != null)
				{
					// hit last segment
					manager.lastHitPosition = seg.end.copy();

					Chaser chaser = (Chaser)hitNode.getComponent(Chaser.class);
					if (chaser != null) chaser.damage(this.damage, hitNode);
				}
			}
		}
	}
}
