/*
 * A SceneObject carrying two public vectors, start and end, both null until set.
 */
package com.zenrotec.coppercubeplayer;

public final class VectorPair extends SceneObject
{	
	public Vector3 start;
	public Vector3 end;
}
