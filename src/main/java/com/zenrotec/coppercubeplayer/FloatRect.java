package com.zenrotec.coppercubeplayer;

/**
 * Colour stored as four float channels.
 */
public final class FloatRect {
	public float alpha;
	public float red;
	public float green;
	public float blue;

}
