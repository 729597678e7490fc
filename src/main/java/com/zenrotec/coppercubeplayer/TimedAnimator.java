/*
 * Moves a node along a SplinePath found by targetName, using the fraction (elapsed ms + delay) /
 * duration, and can turn the node to face along the path. A new node is only bound on its first
 * update, and movement starts on the next one. A Camera follows the path only while it is the
 * active camera, and otherwise waits at the path start. Past the end, playMode wraps the fraction,
 * clamps it, or clamps it and switches to the camera named nextName.
 */
package com.zenrotec.coppercubeplayer;

public final class TimedAnimator extends InputBehaviour
{
	public int duration; // ms long
	public boolean faceAlongPath = false;
	public boolean enabled = true;
	public int delay = 0;
	public int playMode = 0; // 0 loop 1 clamp 2 next
	public String targetName; // use this to play a path by name
	public String nextName; // for playMode 2

	public Vector3 offsetVector; // use this to modify rotation of a node

	private SplinePath path;
	private int startTime;
	private SceneNode boundNode;
	private boolean wasPlaying = false;
	private boolean isCamera = false;
	private SceneManager context;
	private boolean resetOnStart = true;
	private boolean jumped = false;

	public TimedAnimator(SceneManager sceneManager)
	{
		duration = 5000;
		context = sceneManager;
	}

	@Override
	public final InputBehaviour duplicate(SceneManager toScene, int syncId, int texId)
	{
		TimedAnimator copy = new TimedAnimator(toScene);
		copy.duration = duration;
		copy.faceAlongPath = faceAlongPath;
		copy.enabled = enabled;
		copy.targetName = targetName;
		copy.delay = delay;
		copy.offsetVector = offsetVector != null ? offsetVector.copy() : null;
		copy.playMode = playMode;
		copy.nextName = nextName;
		return copy;
	}

	@Override
	public final boolean update(SceneNode node, int timeMs)
	{
		if (node == null)
		{
			return false;
		}

		if (context == null || duration == 0)
		{
			return false;
		}

		boolean dirty = false;

		if (node != boundNode)
		{
			boundNode = node;
			if (boundNode != null)
			{
				isCamera = boundNode instanceof Camera;
			}
		}
		else
		{
		// A failed lookup leaves any path found earlier in place.
		if (!wasPlaying && targetName.length() != 0 && context != null)
		{
			SceneNode scenenode = context.findNode(targetName);
			if (scenenode != null)
			{
				path = (SplinePath)scenenode;
			}
		}

		if (path != null)
		{
			if (isCamera && enabled)
			{
				// restart the path when this camera has just become the active one
				final boolean CHAIN = resetOnStart ? false : true;
				Camera cam = (Camera)node;
				// CHAIN is read before resetOnStart is cleared, so startTime restarts on the first
				// frame after this camera becomes active, and otherwise only if it was never set.
				if (context.getCamera() == cam)
				{
					resetOnStart = false;
					if (startTime == 0 || !CHAIN)
						startTime = timeMs;
				}
				else
				{
					// An inactive camera is held at the path's first point in world space, and the
					// update returns early with dirty false.
					if (path.points.size() != 0)
					{
						Vector3 start;
						if (path.points.size() <= 0)
						{
							start = new Vector3(0.0f, 0.0f, 0.0f);
						}
						else
						{
							if (path.worldTransform == null)
							{
								path.updateWorldTransform();
							}
							start = ((Vector3)path.points.get(0)).copy();
							path.worldTransform.transformPoint(start);
						}
						node.translation = start;
					}
					resetOnStart = true;
					return dirty;
				}
			}

			if (startTime == 0)
			{
				startTime = context.getTimeStamp();
			}
			int timeElapsed = timeMs - startTime + delay;
			// With duration 5000 and delay 0, 2500 ms gives 0.5; under playMode 0, 6000 ms gives
			// 1.2, which wraps to 0.2.
			float percent = timeElapsed / (float)duration;
			if (percent > 1.0)
			{
				// A looping path gets a percent above 1 unchanged, and playMode is not applied.
				if (path.looping)
				{
					jumped = false;
				}
				else
				{
					switch (playMode)
					{
						case 0: 
							percent = percent % 1.0f;
							break;
						case 1: percent = 1.0f;
							break;
						case 2: percent = 1.0f;
							// jumped makes the camera switch happen once per overrun; it is
							// cleared whenever percent falls back to 1 or below.
							if (!jumped)
							{
								if (context != null && nextName.length() != 0)
								{
									SceneNode n = context.findNode(nextName);
									if (n != null)
									{
										Camera camera = (Camera)n;
										if (camera != null)
										{
											RenderContext ctx = context.getRenderer();
											if (ctx != null)
											{
												camera.updateAspectRatio(ctx.getWidth(), ctx.getHeight());
											}
											context.setCamera(camera);
										}
									}
								}
							}
							jumped = true;
							break;
					}
				}
			}
			else
			{
				jumped = false;
			}

			Vector3 v = path.pointAt(percent);
			dirty = !v.isEqualTo(node.translation);
			node.translation = v;
			if (faceAlongPath && path.points.size() > 0)
			{
				// The direction is taken toward a point 0.001 further along the path, and a zero
				// gap leaves the rotation unchanged.
				v = path.pointAt(percent + 0.001f);
				if (!FloatUtils.isZero(v.distance(node.translation)))
				{
					Vector3 lookVector = v.subtract(node.translation);
					// Scaling to 100 keeps the camera's look-at point 100 units ahead of the node.
					lookVector.normalizeTo(100.0f);
					if (isCamera)
					{
						Camera cam = (Camera)node;
						Vector3 endLookAt = node.translation.add(lookVector);
						dirty = dirty || !endLookAt.isEqualTo(cam.target);
						cam.lookAt(endLookAt);
					}
					else
					{
						if (offsetVector != null && !offsetVector.isZero())
						{
							Matrix4 targetMatrix = new Matrix4();
							targetMatrix.setRotation(lookVector.toAngles());
							Matrix4 offsetMatrix = new Matrix4();
							offsetMatrix.setRotation(offsetVector);
							Vector3 rot = targetMatrix.multiply(offsetMatrix).getRotation();
							dirty = dirty || !rot.isEqualTo(node.rotation);
							node.rotation = rot;
						}
						else
						{
							Vector3 rot = lookVector.toAngles();
							dirty = dirty || !rot.isEqualTo(node.rotation);
							node.rotation = rot;
						}
					}
				}
			}
		}
		}
		return dirty;
	}

}
