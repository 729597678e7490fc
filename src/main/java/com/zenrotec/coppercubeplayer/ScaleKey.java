/*
 * One keyframe: a bone's scale at a given time.
 */
package com.zenrotec.coppercubeplayer;

public final class ScaleKey
{
    public float time;
    public Vector3 scale;
}
