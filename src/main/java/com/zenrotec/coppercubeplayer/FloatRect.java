package com.zenrotec.coppercubeplayer;

/**
 * Rectangle stored as four edges. No ordering between them is enforced.
 */
public final class FloatRect {
	public float left;
	public float top;
	public float right;
	public float bottom;

}
