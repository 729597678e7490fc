/*
 * One keyframe: a bone's rotation quaternion at a given time.
 */
package com.zenrotec.coppercubeplayer;

public final class RotationKey
{
    public float time;
    public Quaternion rotation;
}
