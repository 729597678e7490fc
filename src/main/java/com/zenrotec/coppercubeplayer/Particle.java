/*
 * Plain data record for one particle: its current and starting motion and colour, its lifetime
 * bounds, and its base and current size.
 */
package com.zenrotec.coppercubeplayer;

/**
 * One particle of a ParticleEmitter. Times are in ms on the animation clock; color is ARGB.
 */
public final class Particle {
	public Vector3 position;
	public Vector3 velocity;
	public Vector3 initialVelocity;
	public int spawnTime;
	public int deathTime;
	public int color;
	public int initialColor;
	public float baseWidth;
	public float baseHeight;
	public float width;
	public float height;
}
