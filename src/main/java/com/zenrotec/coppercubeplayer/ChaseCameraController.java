/*
 * Moves a camera around its target by pointer drags: a horizontal drag trucks it sideways along a
 * flattened right vector, a vertical drag booms it along the up vector, and every update then
 * pushes the result back to exactly snapDistance from the target. With smooth on and a non-zero
 * damping, the last drag step is kept as a velocity that carries on after release and decays with
 * elapsed time. Wheel input sets a zoom angle in degrees that update eases the field of view
 * toward. Each update reads the press point on the shared Damageable and then resets it.
 */
package com.zenrotec.coppercubeplayer;

/**
 * Camera controller that moves the camera around its target at a fixed distance.
 */
public final class ChaseCameraController extends InputBehaviour
{
    public float moveSpeed = 0.06f;
    /**
     * Final distance from the target; one tenth of it is also the smallest horizontal distance a
     * vertical move may leave.
     */
    public float snapDistance = 100;
    public boolean noSlide = false;
    public boolean smooth = false;
    public float damping = 0f;
    private float velX = 0f;
    private float velY = 0f;
    public boolean zoomEnabled = false;
    public float minZoom = 50f;
    public float maxZoom = 100;
    public float zoomStep = 1.6f;
    /**
     * Wanted horizontal field of view in degrees, kept within minZoom and maxZoom.
     */
    private float zoom = 90f;
    private int lastTime = Clock.getTime();

    protected Camera camera;
    protected Damageable pointer;

	public ChaseCameraController(Camera camera, Damageable tracker)
	{
		this.camera = camera;
		this.pointer = tracker;
	}

	@Override
	public final void onWheel(int direction)
	{
		// Example: direction 1 and zoomStep 1.6 take zoom from 90 to 91.6; at 99 the result 100.6
		// is clamped to maxZoom 100.
		zoom += direction*zoomStep;
		if (zoom < minZoom)
		{
			zoom = minZoom;
		}
		if (zoom > maxZoom)
		{
			zoom = maxZoom;
		}
	}

	@Override
	public final boolean update(SceneNode node, int time)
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

		int now = Clock.getTime();
		int delta = now - lastTime;
		// Capping the step at 250 ms keeps a long gap between updates from producing one large
		// jump.
		if (delta > 250)
		{
			delta = 250;
		}
		lastTime = now;

		Vector3 pos = camera.translation.copy();

		Vector3 targetPos = camera.target.copy();
		Vector3 delta2 = targetPos.subtract(camera.worldTransform.getTranslation());
		float boom = 0f;
		float truck = 0f;

		if (pointer.isPointerDown())
		{
			// Example: a 100 px drag with moveSpeed 0.06 and scaleY 0.5 gives 100*0.06/50000*0.5 =
			// 0.00006 units per millisecond.
			float horizontalInput = (pointer.getPointerX() - pointer.getPressX())*moveSpeed/50000f;
			truck = Settings.scaleY*horizontalInput;
			boom = (pointer.getPointerY() - pointer.getPressY())*moveSpeed/50000f*Settings.scaleY;
		}
		if (smooth && damping != 0f)
		{
			// With no drag this update, the stored velocity is used instead and then shrunk toward
			// zero by delta/damping without crossing it; e.g. velX 0.5, scaleY 1, delta 20,
			// damping 100 gives 0.45 - 0.2 = 0.25.
			if (FloatUtils.isZero(truck))
			{
				// apply the remaining velocity
				truck = velX;
				velX *= 0.9f*Settings.scaleY;
				if (velX > 0)
				{
					velX = Math.max(0f, velX - delta/damping);
				}
				else if (velX < 0)
				{
					velX = Math.min(0f, velX + delta/damping);
				}
			}
			else
			{
				// While dragging, the step is stored so motion can continue once the drag stops.
				velX = damping / 1000f * truck * Settings.scaleY;
			}
			if (FloatUtils.isZero(boom))
			{
				boom = velY;
				velY *= (0.9*Settings.scaleY);
				if (velY > 0)
				{
					velY = Math.max(0f, velY - delta/damping);
				}
				else if (velY < 0)
				{
					velY = Math.min(0f, velY + delta/damping);
				}
			}
			else
			{
				velY = damping / 1000f * boom * Settings.scaleY;
			}
		}

		Vector3 right = delta2.cross(camera.upVector);
		// Zeroing y before normalizing keeps trucking horizontal with unit length, so the step is
		// exactly truck*delta.
		right.y = 0;
		right.normalize();
		if (!FloatUtils.isZero(truck))
		{
			right.scaleInPlace(truck * delta);
			pos.addInPlace(right);
		}

		Vector3 newPos;
		if (!noSlide && !FloatUtils.isZero(boom))
		{
			Vector3 upStep = camera.upVector.copy();
			upStep.normalize();

			newPos = pos.add(upStep.scale(delta * boom));
			// horizontal distance to target after the move:
			Vector3 trialPos = newPos.copy();
			// Measuring at the target's height checks only horizontal distance; e.g. snapDistance
			// 100 cancels any vertical move ending within 10 units.
			trialPos.y = targetPos.y;
			float minDst = snapDistance/10f;
			if (!(trialPos.distance(targetPos) > minDst))
			{
				// too close to the target: cancel the move
				newPos = pos;
			}
		}
		else
		{
			newPos = pos;
		}
		// resetPressPoint is called every update, after the inputs have been read.
		pointer.resetPressPoint();

		// adjust zoom:
		if (zoomEnabled)
		{
			// Converts the radian field of view to degrees; the value is converted back when set
			// below.
			float horizontal = 57.295776f * camera.getFieldOfView();
			if (zoom < minZoom)
			{
				zoom = minZoom;
			}
			if (zoom > maxZoom)
			{
				zoom = maxZoom;
			}

			// The step is one eighth of the remaining gap but never below zoomStep; e.g. 60 toward
			// 90 moves by 3.75 to 63.75.
			float zoomIncrement = Math.abs(zoom - horizontal)/8f;
			if (zoomIncrement < zoomStep)
			{
				zoomIncrement = zoomStep;
			}
			if (horizontal < maxZoom - zoomIncrement && horizontal < zoom)
			{
				horizontal += zoomIncrement;
				if (horizontal > maxZoom)
				{
					horizontal = maxZoom;
				}
			}
			if (horizontal > minZoom + zoomIncrement && horizontal > zoom)
			{
				horizontal -= zoomIncrement;
				if (horizontal < minZoom)
				{
					horizontal = minZoom;
				}
			}
			camera.setFieldOfView(horizontal * 0.017453292f);
		}
		// keep the camera at snapDistance from the target
		Vector3 snapped = newPos.subtract(targetPos);
		snapped.normalizeTo(snapDistance);
		camera.translation = targetPos.add(snapped);
		return false;
	}
}
