/*
 * Holds one skeleton joint for SkinnedAnimator: its keyframe lists, the vertex weights it moves,
 * its child bones, and the matrices that animator derives, from bind pose through world pose.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class Bone
{
    public String name;

    public BoneWeight[] weights;
    public Matrix4 bindPose = new Matrix4();

    public ArrayList children = new ArrayList();

    public ArrayList jointIndices = new ArrayList();
    public ArrayList positionKeys = new ArrayList();
    public ArrayList scaleKeys = new ArrayList();
    public ArrayList rotationKeys = new ArrayList();

    public Matrix4 parentMatrix = new Matrix4();
    public Matrix4 worldMatrix = new Matrix4();
    public Matrix4 localMatrix = new Matrix4();

    public Vector3 translation = new Vector3(0.0f, 0.0f, 0.0f);
    public Vector3 scale = new Vector3(1.0f, 1.0f, 1.0f);
    public Quaternion rotation = new Quaternion();

    public Matrix4 poseMatrix = new Matrix4();

    /**
     * When true, updateBoneTransforms uses localMatrix as the world matrix and ignores the parent.
     */
    public boolean dirty = false;

    public int positionIndex = -1;
    public int scaleIndex = -1;
    public int rotationIndex = -1;
}
