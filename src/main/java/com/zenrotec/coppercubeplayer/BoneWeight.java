package com.zenrotec.coppercubeplayer;

/**
 * Selects vertex vertexIndex of joint jointIndex. position and normal hold the rest pose captured
 * in prepare.
 */
public final class BoneWeight
{
    public int jointIndex;
    public int vertexIndex;
    public float weight;
    public Vector3 position;
    public Vector3 normal;
}
