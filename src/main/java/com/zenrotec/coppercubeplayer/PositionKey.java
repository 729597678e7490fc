/*
 * One keyframe: a bone's position at a given time.
 */
package com.zenrotec.coppercubeplayer;

public final class PositionKey
{
    public float time;
    public Vector3 position;
}
