/*
 * Places a node on a circle around center in the plane spanned by axisY and axisZ, with radius
 * scaling the offset, and advances the angle with the time since construction.
 */
package com.zenrotec.coppercubeplayer;

public final class SpinMover extends InputBehaviour
{
	public Vector3 center;
	public Vector3 axisX;
	public Vector3 axisY;
	public Vector3 axisZ;
	public float angularSpeed;
	public float radius;

	private int startTime;

	public SpinMover()
	{
		startTime = Clock.getTime();
	}

	@Override
	public final InputBehaviour duplicate(SceneManager toScene, int syncId, int texId)
	{
		SpinMover copy = new SpinMover();
		copy.center = this.center.copy();
		copy.axisX = this.axisX.copy();
		copy.axisY = this.axisY.copy();
		copy.axisZ = this.axisZ.copy();
		copy.angularSpeed = this.angularSpeed;
		copy.radius = this.radius;
		return copy;
	}

	@Override
	public final boolean update(SceneNode node, int timeMs)
	{
		int timeSinceStart = timeMs - startTime;
		if (timeSinceStart != 0)
		{
			// Math.cos and Math.sin take radians, so angularSpeed is radians per ms: 0.001 over
			// 1000 ms gives one radian.
			float angle = timeSinceStart * angularSpeed;

			Vector3 offset = axisY.scale((float)Math.cos(angle)).add(axisZ.scale((float)Math.sin(angle)));
			offset.scaleInPlace(radius);
			node.translation = center.add(offset);

			return true;
		}
		return false;
	}
}
