/*
 * Acts as a first-person controller: WASD or arrow keys move the camera along its view direction
 * and sideways, and space makes the node's PathFollower jump. Pointer offsets from the press point
 * turn pitch and yaw, and the camera finally looks along that direction from its own position. Its
 * field of view is eased toward zoomTarget by the same rule as the chase camera, and each time
 * step is capped at 250 ms. Key handlers only set held flags that update reads.
 */
package com.zenrotec.coppercubeplayer;

/**
 * First-person style camera controller driven by keys and pointer input.
 */
public class OrbitCameraController extends InputBehaviour
{
    public float jumpSpeed;
	public float pitchLimit = 88;// +- limit on looking up/down (degrees)
    public float moveSpeed = 0.06f;
    public float turnSpeed = 200;
    protected boolean initialized;
    /**
     * Triples turning strength, lets pointer turning run even without useLookAt, and resets the
     * press point every update while set.
     */
    public boolean firstFrame = true;
    public boolean resetPending = false;
    /**
     * When true, pointer drags turn the camera on every update, not only while firstFrame holds.
     */
    public boolean useLookAt = false;
    protected final float maxDistance = 100f;
    public boolean keepHeight = false;

    // keyboard state
    protected boolean leftHeld = false;
    protected boolean rightHeld = false;
    protected boolean forwardHeld = false;
    protected boolean backHeld = false;
    protected boolean jumpHeld = false;

    // state
	private float pitch = 0;
	private float yaw = 0;
    public float minZoom = 20;
    public float maxZoom = 100;
    /**
     * Worked from the initial bounds: (100 - 20)/50 = 1.6 degrees per wheel step; later changes to
     * minZoom or maxZoom leave it unchanged.
     */
    public float zoomStep = (maxZoom-minZoom)/50f;
    public float zoomTarget = 90;
    private int lastTime = Clock.getTime();

    protected Camera camera;
    protected Damageable pointer;
    protected boolean enabled;
    public boolean zoomEnabled;

	public OrbitCameraController(Camera camera, Damageable tracker)
	{
		this.camera = camera;
		this.pointer = tracker;
		enabled = true;
		zoomEnabled = true;

		// alignTo reads the camera translation, so without a camera pitch and yaw stay 0.
		if (camera != null)
		{
			// The initial pitch and yaw face the camera's position.
			alignTo(this.camera.getTarget());
		}
	}

	// key tracker
	private void setKeyState(boolean state, int key)
	{
		// Keys are matched by code; a key sets only its own flag and any other key is ignored.
		if(key == 37 || key == 65) // the "A" key, or leftarrow-key
		{
			leftHeld = state;
		}
		if (key == 39 || key == 68) // the "D" key, or rightarrow-key
		{
			rightHeld = state;
		}
		if (key == 38 || key == 87) // the "W" key, or up-arrow
		{
			forwardHeld = state;
		}
		if (key == 40 || key == 83) // the "S" key, or down-arrow
		{
			backHeld = state;
		}
		if (key == 32) // space
		{
			jumpHeld = state;
		}
	}

	@Override
	public final void onKeyDown(char key)
	{
		setKeyState(true, key);
	}

	@Override
	public final void onKeyUp(char key)
	{
		setKeyState(false, key);
	}

	@Override
	public final void onPress(int x, int y, int button)
	{
		super.onPress(x, y, button);
	}

	@Override
	public final void onDrag(int x, int y)
	{
		super.onDrag(x, y);
	}

	@Override
	public final void onRelease(int x, int y, int button)
	{
		super.onRelease(x, y, button);
	}

	/**
	 * Sets the flag once a pointer exists; update calls it each time, and subclasses may replace
	 * it.
	 */
	protected void ensureInit()
	{
		if (!initialized && pointer != null)
		{
			initialized = true;
		}
	}

	@Override
	public final void onWheel(int direction)
	{
		// Wheel input changes the zoom target only while movement is disabled or moveSpeed is near
		// zero; otherwise it is ignored.
		if (!enabled || FloatUtils.approxEquals(moveSpeed, 0f))
		{
			zoomTarget += direction*zoomStep;
			if (zoomTarget < minZoom)
			{
				zoomTarget = minZoom;
			}
			if (zoomTarget > maxZoom)
			{
				zoomTarget = maxZoom;
			}
		}
	}

	// orient the camera so it's looking at a position:
	public final void alignTo(Vector3 target)
	{
		Vector3 delta = target.subtract(camera.translation);
		// The x angle becomes pitch and the y angle yaw.
		Vector3 angle = delta.toAngles();
		pitch = angle.x;
		yaw = angle.y;
		// A pitch above pitchLimit is wrapped down by 360 degrees, so 350 becomes -10.
		if (pitch > pitchLimit)
		{
			pitch = (float)(pitch - 360.0);
		}
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	@Override
	public boolean update(SceneNode node, int time)
	{
		// camera not set:
		if (camera == null)
		{
			return false;
		}

		// don't mess with non-active cams:
		if (node != null && node.renderContext != null && node.renderContext.getCamera() != camera)
		{
			return false;
		}

		ensureInit();
		int now = Clock.getTime();
		int delta = now - lastTime;
		if (delta > 250)
		{
			delta = 250;
		}
		lastTime = now;

		if (resetPending)
		{
			// A pending reset becomes firstFrame for this and later updates.
			resetPending = false;
			firstFrame = true;
		}
		// update the position:
		Vector3 pos = camera.translation.copy();

		// forward/back:
		if (enabled && (forwardHeld || backHeld))
		{
			// This vector points from the target back to the camera, so forward uses a negative
			// scale; e.g. moveSpeed 0.06 and delta 16 move 0.96 units.
			Vector3 lookDir = camera.translation.subtract(camera.getTarget());
			if (keepHeight)
			{
				// keepHeight flattens the direction so forward and back keep the camera's height.
				lookDir.y = 0;
			}
			lookDir.normalize();
			if (forwardHeld)
			{
				pos.addInPlace(lookDir.scale(moveSpeed * -delta));
			}
			if (backHeld)
			{
				pos.addInPlace(lookDir.scale(moveSpeed * delta));
			}
		}
		// strafe:
		if (enabled && (leftHeld || rightHeld))
		{
			// Backward direction crossed with up gives the strafe axis; the look target is shifted
			// by the same step so the view direction is kept.
			Vector3 right = camera.translation.subtract(camera.getTarget()).cross(camera.getUpVector());
			right.normalize();
			if (leftHeld)
			{
				right = right.scale(moveSpeed * -delta);
				pos.addInPlace(right);
				camera.lookAt(camera.getTarget().add(right));
			}
			if (rightHeld)
			{
				Vector3 step = right.scale(moveSpeed * delta);
				pos.addInPlace(step);
				camera.lookAt(camera.getTarget().add(step));
			}
		}

		// Movement is committed before zoom and turning are applied.
		camera.translation = pos;

		// adjust zoom:
		if (zoomEnabled)
		{
			float horizontal = 57.295776f * camera.getFieldOfView();
			zoomTarget = zoomTarget + delta * 0.0f;
			if (zoomTarget < minZoom)
			{
				zoomTarget = minZoom;
			}
			if (zoomTarget > maxZoom)
			{
				zoomTarget = maxZoom;
			}
			// Step is one eighth of the gap but at least zoomStep; e.g. 50 toward 90 moves by 5 to
			// 55.
			float zoomIncrement = Math.abs(zoomTarget - horizontal)/8f;
			if (zoomIncrement < zoomStep)
			{
				zoomIncrement = zoomStep;
			}
			if (horizontal < maxZoom - zoomIncrement && horizontal < zoomTarget)
			{
				horizontal += zoomIncrement;
				if (horizontal > maxZoom)
				{
					horizontal = maxZoom;
				}
			}
			if (horizontal > minZoom + zoomIncrement && horizontal > zoomTarget)
			{
				horizontal -= zoomIncrement;
				if (horizontal < minZoom)
				{
					horizontal = minZoom;
				}
			}
			camera.setFieldOfView(horizontal * 0.017453292f);
		}

		// apply head turn:
		Vector3 lookDir = new Vector3(0, 0, 1);
		Matrix4 lookTransform = new Matrix4();
		// pitch and yaw are read before this update changes them, so a turn shows in the look
		// direction on the next update.
		lookTransform.setRotation(new Vector3(pitch, yaw, 0));
		lookTransform.transformPointInPlace(lookDir);
		// strength of the turn
		float yawAdjust = 0.00002f * Settings.scaleY;
		if (firstFrame)
		{
			yawAdjust *= 3.0f;
		}

		// pointer input is ignored while it is over a node
		boolean behindObject;
		if (node != null && node.renderContext != null && pointer != null)
		{
			// A node under the pointer blocks turning for this update.
			behindObject = node.renderContext.pickNodeAt(pointer.getPointerX(), pointer.getPointerY()) != null;
		}
		else
		{
			behindObject = false;
		}

		// x:
		float mouseY = 0;
		if (!behindObject && pointer != null)
		{
			if (resetPending)
			{
				int viewHeight = pointer.getViewHeight();
				int pointerY = pointer.getPointerY();
				if (viewHeight > 0 && pointerY > 0 && pointer.isPointerDirty())
				{
					mouseY = (float)Math.sin((float)((pointerY - viewHeight/2)/viewHeight)) * 100f * 0.5f;
				}
			}
			else if ((firstFrame || useLookAt) && pointer.isPointerDown())
			{
				// Offset from the press point; unless firstFrame resets it, this keeps growing
				// while a drag is held.
				mouseY = pointer.getPointerY() - pointer.getPressY();
			}
		}
		mouseY += 0;
		final float maxSpeed = 300;
		// Limits the offset to 300 either way so one update cannot spin the view.
		if (mouseY > maxSpeed) mouseY = maxSpeed;
		if (mouseY < -maxSpeed) mouseY = -maxSpeed;
		// Example: mouseY 100, delta 16, turnSpeed 200 and scaleY 0.5 give yawAdjust 0.00001, so
		// pitch grows by 3.2.
		pitch += mouseY*(delta*(turnSpeed*yawAdjust));

		// Pitch is clamped so the view cannot pass straight up or down.
		if (pitch < -pitchLimit)
			pitch = -pitchLimit;
		if (pitch > pitchLimit)
			pitch = pitchLimit;

		// y:
		int mouseX = 0;
		if (!behindObject && pointer != null)
		{
			if (resetPending)
			{
				int viewWidth = pointer.getViewWidth();
				int pointerX = pointer.getPointerX();
				if (viewWidth > 0 && pointerX > 0 && pointer.isPointerDirty())
				{
					mouseX = (int)((float)Math.sin((float)((pointerX - viewWidth/2)/viewWidth)) * 100f * 0.5f);
				}
			}
			else if ((firstFrame || useLookAt) && pointer.isPointerDown())
			{
				mouseX = pointer.getPointerX() - pointer.getPressX();
			}
		}
		mouseX += 0;
		if (mouseX > 300) mouseX = 300;
		if (mouseX < -300) mouseX = -300;
		// Yaw is not clamped and may grow without bound.
		yaw += delta*(turnSpeed*yawAdjust)*mouseX;

		if (firstFrame && pointer != null)
		{
			// With useLookAt alone the press point is kept, so a held offset keeps turning at a
			// steady rate.
			pointer.resetPressPoint();
		}

		if (enabled && jumpHeld)
		{
			PathFollower follower = (PathFollower)node.getComponent(PathFollower.class);
			// The jump is started only when a PathFollower is found and it is not falling.
			if (follower != null && !follower.isFalling())
			{
				follower.jump(jumpSpeed);
			}
		}

		// The camera looks along the pitch and yaw direction from its translation.
		camera.lookAt(camera.translation.add(lookDir));
		// Always returns false, even when the camera moved.
		return false;
	}
}
