package com.zenrotec.coppercubeplayer;

/**
 * Game character behaviour. Mode 0 stands still, mode 1 chases and mode 2 roams. Its phases are 0
 * idle, 1 moving, 2 attacking and 3 dead.
 */
public class Chaser extends InputBehaviour
{
	// mode
	// 0 = stand still
	// 1 = chase
	// 2 = roam around
	public int mode = 0;

	// speed in units/s
	public float speed = 0.0f;

	// range in which targets are detected
	public float range = 0.0f;

	// when false, height differences are ignored when turning and roaming
	public boolean keepHeight = false;

    // health
    public int health = 100;

	// tags of this chaser, matched against the target tag of other chasers
	public String tags;

	// tag of the nodes this chaser looks for
    public String targetTag;

	public int searchRange = 100;

	public int turnDuration;

	// offset to rotate applied to the entity to match the movement direction.
    public Vector3 offset;

    public String idleAnim, walkAnim, dieAnim, attackAnim;

    // called halfway through an attack.
    public ActionList onAttack;

    // called when a target is found for the first time.
    public ActionList onAlert;

    // called when the chaser is damaged but still alive.
	public ActionList onHit;
    
    // collision geometry checked between this chaser and its target before attacking.
    public Behavior navigation;

	public ActionList onDeath; // called when the health is depleted.

	private int phase; // 0 idle, 1 moving, 2 attacking, 3 dead
	private Vector3 moveOrigin;
	private Vector3 moveTarget;
	private int moveStart;
	private int elapsed;
	private int duration;
	private int lastSearchTime;
	private SceneNode lastTarget;
	private int lastUpdateTime;
	private Vector3 lastPosition;
	private SceneNode chaseTarget;
	private boolean notified;
	private boolean alerted;
	private boolean attacking;

	/**
	 * Horizontal diagonal of the world bounds, with height ignored: a size of (3, 5, 4) gives 5. A
	 * null node gives 10.
	 */
	private static float radiusOf(SceneNode node)
	{
		if (node == null) return 10.0f;
		Vector3 p = node.getWorldBoundingBox().getSize();
		p.y = 0;
		return p.length();
	}

	/**
	 * Resets the move timers and plays the clip applyClip selects for mode 1.
	 */
	private void startMove(SceneNode node, Vector3 target, Vector3 origin, int timeMs)
	{
		phase = 1;
		moveTarget = target;
		moveStart = timeMs;
		moveOrigin = origin;
		elapsed = 0;
		duration = 0;
		applyClip(node, 1);
	}

	private SceneNode nearest = null;
	private float nearestDistance = 0;
	/**
	 * Depth-first search over visible nodes only; a hidden node also hides its children. A match
	 * must be closer than nearestDistance, carry a living Chaser other than this one, and contain
	 * tag within its tags. An empty tag never matches. Callers reset nearest and nearestDistance
	 * first.
	 */
	private void findNearest(SceneNode node, Vector3 pos, String tag)
	{
		if (node == null) return;
		if (!node.visible) return;
		float d = pos.distanceTo(node.worldTransform.getTranslation());
		Chaser c = null;
		if (d < nearestDistance)
		{
			c = (Chaser)node.getComponent(Chaser.class);
		}
		if ((d < nearestDistance && c != null && !tag.equals("")) && c != this && c.isAlive())
			if (c.tags.indexOf(tag) != -1) { nearestDistance = d; nearest = node; }
		for (int i = 0; i < node.children.size(); i++)
		{
			findNearest((SceneNode)node.children.get(i), pos, tag);
		}
	}

	/**
	 * Blends from the current rotation toward facing forward with offset applied, by the fraction
	 * elapsed / duration: 250 of 500 gives halfway, and a duration of 0 turns at once. When
	 * keepHeight is false, forward's y is cleared in place.
	 */
	private boolean turnToward(SceneNode node, int elapsed, Vector3 forward, int duration)
	{
		boolean dirty = false;
		if (node != null && !(node.order == 1835098982))
		{
			if (!keepHeight) forward.y = 0;
			Matrix4 targetMatrix = new Matrix4();
			targetMatrix.setRotation(forward.toAngles());
			Matrix4 offsetMatrix = new Matrix4();
			offsetMatrix.setRotation(offset);
			Vector3 v = targetMatrix.multiply(offsetMatrix).getRotation();
			Vector3 l = node.rotation.copy();
			float amount = duration <= 0 ? 1.0f : FloatUtils.clamp((float)Math.min(elapsed, duration) / duration, 0.0f, 1.0f);
			// The quaternion works in radians, and the result is converted back to degrees.
			v.scaleInPlace(0.017453292f);
			l.scaleInPlace(0.017453292f);
			Quaternion q0 = new Quaternion();
			q0.setEuler(v.x, v.y, v.z);
			Quaternion q1 = new Quaternion();
			q1.setEuler(l.x, l.y, l.z);
			q1.interpolate(q1, q0, amount);
			q1.toEuler(v);
			float constant2 = 57.295776f;
			v.scaleInPlace(constant2);
			if (!node.rotation.isEqualTo(v))
			{
				node.rotation = v;
				dirty = true;
			}
		}
		return dirty;
	}
	
	/**
	 * Mode 0 picks idleAnim, 1 walkAnim, 2 attackAnim and 3 dieAnim, and only modes 0 and 1
	 * ping-pong. Returns the clip length in ms, so frames 10 to 30 at 0.05 give 1000. Returns 0
	 * when the track is missing or the node is not a skinned AnimatedSceneNode.
	 */
	private int applyClip(SceneNode node, int mode)
	{
		int d = 0;
		if (node != null)
		{
			AnimatedSceneNode animation = (AnimatedSceneNode)(node instanceof AnimatedSceneNode ? node : null);
			if (animation != null)
			{
				SkinnedAnimator mesh = (SkinnedAnimator)(animation.model instanceof SkinnedAnimator ? animation.model : null);
				if (mesh != null)
				{
					String track = "";
					switch (mode)
					{
						case 0:
							track = idleAnim;
							break;
						case 1:
							track = walkAnim;
							break;
						case 2:
							track = attackAnim;
							break;
						case 3:
							track = dieAnim;
							break;
					}
					Waypoint w = mesh.findTrack(track);
					if (w != null)
					{
						animation.setRange((int)w.startFrame, (int)w.endFrame);
						if (w.frameStep != 0)
						{
							animation.frameStep = w.frameStep;
						}
						animation.pingPong = mode == 1 || mode == 0;
						d = (int)((w.endFrame - w.startFrame) * w.frameStep * 1000.0f);
					}
					else
					{
						// Without a matching track, frame 1 is held.
						animation.setRange(0x1, 0x1);
						animation.pingPong = false;
					}
				}
			}
		}
		return d;
	}

	private Segment segment = new Segment();

	public Chaser(SceneManager containing_scene)
	{
		context = containing_scene;
		phase = 0;
		nextSearchTime = 0;
		alerted = false;
		attacking = false;
	}

	/**
	 * Searches onAttack, onAlert, onHit and onDeath in that order, and the first match wins.
	 */
	@Override
	public final SceneAttachment getComponent(Class componentClass)
	{
		SceneAttachment action = null;
		if (onAttack != null)
		{
			action = onAttack.getActionOfType(componentClass);
			if (action != null) return action;
		}
		if (onAlert != null)
		{
			action = onAlert.getActionOfType(componentClass);
			if (action != null) return action;
		}
		if (onHit != null)
		{
			action = onHit.getActionOfType(componentClass);
			if (action != null) return action;
		}
		if (onDeath != null)
		{
			action = onDeath.getActionOfType(componentClass);
			if (action != null) return action;
		}
		return null;
	}


	@Override
	public final InputBehaviour duplicate(SceneManager toScene, int syncId, int texId)
	{
		Chaser copy = new Chaser(toScene);
		copy.mode = this.mode;
		copy.speed = this.speed;
		copy.range = this.range;
		copy.keepHeight = this.keepHeight;
		copy.health = this.health;
		copy.tags = this.tags;
		copy.targetTag = this.targetTag;
		copy.searchRange = this.searchRange;
		copy.turnDuration = this.turnDuration;
		copy.offset = offset != null ? offset.copy() : null;
		copy.idleAnim = this.idleAnim;
		copy.walkAnim = this.walkAnim;
		copy.dieAnim = this.dieAnim;
		copy.attackAnim = this.attackAnim;
		copy.onAttack = onAttack != null ? onAttack.copyWithRemappedIds(syncId, texId) : null;
		copy.onAlert = onAlert != null ? onAlert.copyWithRemappedIds(syncId, texId) : null;
		copy.onHit = onHit != null ? onHit.copyWithRemappedIds(syncId, texId) : null;
		copy.onDeath = onDeath != null ? onDeath.copyWithRemappedIds(syncId, texId) : null;
		copy.navigation = this.navigation;

		return copy;
	}

	/**
	 * Ignored for a null node or a chaser with no health left. Health is floored at 0, so 30
	 * health taking 50 damage gives 0, runs onDeath and enters phase 3, which stops all later
	 * updates.
	 */
	public final void damage(int amount, SceneNode node)
	{
		if (node == null || health == 0)
		{
			return;
		}
		
		health = health - amount;
		if (health < 0)
		{
			health = 0;
		}
		if (health == 0)
		{
			if (onDeath != null)
			{
				onDeath.applyTo(node);
			}
			Vector3 p = node.worldTransform.getTranslation();
			phase = 3;
			moveStart = 0;
			moveOrigin = p;
			elapsed = 0;
			duration = 1000 / 2;
			applyClip(node, 3);
		}
		else
		{
			if (onHit != null)
			{
				onHit.applyTo(node);
			}
		}
	}

	private SceneManager context;
	private int nextSearchTime;

	@Override
	public final boolean update(SceneNode node, int timeMs)
	{
		if (node == null)
		{
			return false;
		}
		if (context == null)
		{
			return false;
		}
		// Frame time is capped at 150 ms, so a stall does not cause a long jump.
		final int MAX_DELTA_MS = 150;
		boolean dirty = false;
		int delta = timeMs - lastUpdateTime;
		if (delta > MAX_DELTA_MS)
		{
			delta = MAX_DELTA_MS;
		}
		lastUpdateTime = timeMs;
		// The first update for a node records lastPosition, which later serves as the centre for
		// roaming.
		if (lastTarget != node)
		{
			lastTarget = node;
			node.updateWorldTransform();
			lastPosition = node.worldTransform.getTranslation();
		}
		Vector3 position = node.worldTransform.getTranslation();

		if (phase == 3) return false;

		if (phase == 1) // movement
		{
			float r = radiusOf(node);
			// The move ends when the target is within the node's own horizontal radius.
			if ((moveTarget.subtract(position).length() < r))
			{
				phase = 0;
				applyClip(node, 0);
				dirty = true;
			}
			else
			{
				if (elapsed > 2)
				{
					// Gives up when the node has covered less than half the expected distance. At
					// 100 units/s after 1000 ms it stops if it has moved under 50 units.
					if (moveOrigin.subtract(position).length() * 2.0f < elapsed * (speed / 1000.0f))
					{
						phase = 0;
						dirty = true;
					}
				}
				if (!dirty)
				{
					elapsed = elapsed + delta;
					Vector3 dv = moveTarget.subtract(position);
					// The step is delta * speed / 1000, so 100 units/s over 16 ms gives 1.6 units.
					dv.normalizeTo(delta * (speed / 1000.0f));
					node.translation.addInPlace(dv);
					dirty = true;
				}
				// The turn takes turnDuration ms.
				dirty = turnToward(node, timeMs - moveStart, moveTarget.subtract(position), turnDuration) || dirty;
			}
		}
		else if (phase == 2) // attacking state
		{
			elapsed = elapsed + delta;
			dirty = false;
			// onAttack runs once, halfway through the attack. isAttacking is true only while those
			// actions run.
			if (!notified && elapsed > duration / 2)
			{
				attacking = true;
				if (onAttack != null)
				{
					onAttack.applyTo(node);
				}
				attacking = false;
				notified = true;
				dirty = true;
			}
			if (elapsed > duration)
			{
				phase = 0;
			}
			else
			{
				dirty = turnToward(node, timeMs - moveStart, moveTarget.subtract(position), Math.min(turnDuration, duration)) || dirty;
			}
		}
		else if (phase == 0 && (mode == 1 || mode == 2))
		{
			SceneNode target = null;
			// Searching needs a positive range and a non-empty targetTag.
			if ((!(range <= 0.0f) && lastTarget != null && targetTag.length() != 0) && context != null)
			{
				// do not search for targets on every frame
				boolean update = nextSearchTime == 0 || timeMs > nextSearchTime;
				// Searches run 500 to 1500 ms apart. On the frames in between there is no target,
				// so the roaming branch may run.
				if (update)
				{
					nearestDistance = range;
					nearest = null;

					SceneNode parent = context.getRoot();
					findNearest(parent, position, targetTag);
			
					// repeat near target search between 500-1500 ms
					nextSearchTime = timeMs + 500 + (int)((float)Math.random() * 1000.0f);

					target = nearest;
				}
			}
			if (target != null)
			{
				// The alert radius is 1000 unless onAttack holds a Radius action.
				float alertRadius = 1000.0f;
				if (onAttack != null)
				{
					Radius r = (Radius)onAttack.getActionOfType(Radius.class);
					if (r != null)
					{
						alertRadius = r.getRange();
					}
				}
				// onAlert runs only the first time a target is found; alerted stays set
				// afterwards.
				if (!alerted && onAlert != null)
				{
					onAlert.applyTo(node); // game can raise an alarm here
				}
				alerted = true;
				if (target.worldTransform.getTranslation().distanceTo(position) < alertRadius)
				{
					boolean can_move = false;
					if (target != null && node != null)
					{
						Vector3 a1 = target.getWorldBoundingBox().getCenter();
						Vector3 a2 = node.getWorldBoundingBox().getCenter();
						if (navigation != null && context != null)
						{
							// A null result from the navigation check allows the attack. Otherwise
							// the chaser moves toward the target.
							Vector3 trianglecenter = CollisionSweep.closestPointOnMesh(navigation, a1, a2);
							can_move = trianglecenter == null;
						}
						else
						{
							can_move = true;
						}
					}
					if (can_move)
					{
						// Stores the line between the two centres, which getSegment returns.
						segment.start = node.getWorldBoundingBox().getCenter();
						segment.end = target.getWorldBoundingBox().getCenter();
						Vector3 p = target.worldTransform.getTranslation();
						phase = 2;
						moveTarget = p;
						moveStart = timeMs;
						chaseTarget = target;
						moveOrigin = position;
						elapsed = 0;
						// The attack lasts 500 ms unless the clip supplies a nonzero length.
						duration = 1000 / 2;
						notified = false;
						int d = applyClip(node, 2);
						if (d != 0)
						{
							duration = d;
						}
						dirty = true;
					}
					else
					{
						startMove(node, target.worldTransform.getTranslation(), position, timeMs);
						dirty = true;
					}
				}
				else
				{
					startMove(node, target.worldTransform.getTranslation(), position, timeMs);
					dirty = true;
				}
			}
			else
			{
				if (mode == 2)
				{
					// Waits as long as crossing searchRange at the current speed takes: a range of
					// 100 at 50 units/s gives 2000 ms. A speed of zero gives 10000 ms.
					int s = speed != 0.0f ? (int)(searchRange / (speed / 1000.0f)) : 10000;
					if (lastSearchTime == 0 || timeMs > lastSearchTime + s)
					{
						float l = searchRange;
						lastSearchTime = timeMs;
						// Picks a random point in a cube of side searchRange around lastPosition.
						// Its height is kept level with lastPosition when keepHeight is false.
						Vector3 nv = new Vector3(((float)Math.random() - 0.5f) * l, ((float)Math.random() - 0.5f) * l, l * ((float)Math.random() - 0.5f));
						nv.addInPlace(lastPosition);
						if (!keepHeight)
						{
							nv.y = lastPosition.y;
						}
						float r = radiusOf(node);
						// Points within the node's own radius are skipped, so no zero-length move
						// starts.
						if (!(nv.subtract(position).length() < r))
						{
							startMove(node, nv, position, timeMs);
							dirty = true;
						}
					}
				}
			}
		}
		return dirty;
	}

	public final boolean isAttacking()
	{
		return attacking;
	}

	public final Segment getSegment()
	{
		return segment;
	}

	public final boolean isAlive()
	{
		return health > 0;
	}

}
