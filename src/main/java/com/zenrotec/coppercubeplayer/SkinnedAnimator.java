/*
 * Animates a skeleton and deforms mesh vertices with it. prepare finds the root bones, records the
 * rest position of each weighted vertex and builds an inverse accumulated bind pose per bone.
 * advance samples every bone's keys at a given time and stores a local matrix. rebuild composes
 * those local matrices down the hierarchy, hands each bone's world matrix to its mesh parts, and
 * rewrites vertex positions as weighted sums of rest positions moved by world times inverse bind
 * pose. bakedFlags is shared by rebuild and skinVertices to tell the first weighted term of a
 * vertex from later ones.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/**
 * Drives a bone hierarchy from position, rotation and scale keyframes and skins the vertices of
 * the joints mesh parts. Call order: prepare once, then advance and rebuild each frame.
 */
public final class SkinnedAnimator extends AnimationBase
{
    /**
     * Each part's transform is overwritten with a bone's world matrix by prepare and rebuild, for
     * every index listed in that bone's jointIndices.
     */
    public MeshPart[] joints;

    /**
     * Largest final key time over all bones, set by prepare.
     */
    private float duration = 0;
    /**
     * Set by prepare when any bone has keys or weights; advance does nothing while it is false.
     */
    private boolean animated;
    /**
     * Time of the last advance that ran. A repeated time returns early; prepare resets it to -1.
     */
    private float lastTime;
    private float previousTime;

    /**
     * Indexed [joint][vertex] and sized by prepare from getVertexCount. An entry is true once that
     * vertex has received its first weighted term in the current rebuild.
     */
    private boolean[][] bakedFlags;

    /**
     * Rest positions are captured only on the first prepare that finds animation; later calls keep
     * the first capture.
     */
    private boolean baked;

    /**
     * Every bone of the skeleton, in the order advance and rebuild visit them.
     */
    public ArrayList bones = new ArrayList();
    /**
     * Filled by prepare with bones that are nobody's child; the hierarchy walks start here.
     */
    public ArrayList rootBones = new ArrayList();

    public float timeOffset = 0;

    private BoundingBox boundingBox = new BoundingBox();

    // 0: no interpolation, 1: linear interpolation
    private int interpolationMode = 1;
    private boolean dirty = false;

    /**
     * Waypoint entries looked up by name in findTrack.
     */
    public ArrayList namedTracks = new ArrayList();

    /**
     * A null bone starts the walk at every root. A root, or any bone flagged dirty, takes its
     * local matrix as its world matrix; every other bone gets its parent's world matrix times its
     * local one. Because the recursion reaches a parent before its children, the parent's world
     * matrix is always ready when a child reads it.
     */
    private void updateBoneTransforms(Bone bone, Bone hook)
    {
        if(bone == null)
        {
            for(int i = 0; i < rootBones.size(); i++)
                updateBoneTransforms((Bone)rootBones.get(i), null);
        }
        else
        {
            if((hook == null) || (bone.dirty))
                bone.worldMatrix = bone.localMatrix.copy();
            else
            {
                bone.worldMatrix = hook.worldMatrix.multiply(bone.localMatrix);
            }

            for(int i = 0; i < bone.children.size(); i++)
                updateBoneTransforms((Bone)bone.children.get(i), bone);
        }
    }

    // Computes the bind pose matrices of the bone hierarchy and resets the local and world
    // matrix of each bone to its bind pose.
    private void linkBone(Bone bone, Bone hook)
    {
        if((bone == null) && (hook != null))
            return;

        if(bone == null)
        {
            for(int i = 0; i < rootBones.size(); i++)
                linkBone((Bone)rootBones.get(i), null);
        }
        else
        {
            // parentMatrix accumulates bind poses from the root: a root gets its own bindPose, and
            // a child gets the parent's accumulated matrix times its own.
            if(hook == null)
                bone.parentMatrix = bone.bindPose.copy();
            else
                bone.parentMatrix = hook.parentMatrix.multiply(bone.bindPose);

            // Local starts at the bone's own bind pose and world at the accumulated one, so an
            // unanimated skeleton sits in bind pose.
            bone.localMatrix = bone.bindPose.copy();
            bone.worldMatrix = bone.parentMatrix.copy();

            // poseMatrix becomes the inverse of the accumulated bind pose only while the current
            // poseMatrix is identity. Otherwise it is left as it is.
            if(bone.poseMatrix.checkIdentity())
            {
                bone.poseMatrix = bone.parentMatrix.copy();
                bone.poseMatrix.invert();
            }

            for(int i = 0; i < bone.children.size(); i++)
                linkBone((Bone)bone.children.get(i), bone);
        }
    }

    /**
     * Walks the subtree and adds each weighted vertex's contribution from this bone. Only
     * positions are rewritten; normals keep their values.
     */
    private void skinVertices(Bone bone)
    {
        if(bone.weights != null)
        {
            // At bind pose worldMatrix equals parentMatrix and poseMatrix is its inverse, so
            // finalMatrix is identity and each vertex gets its rest position times its weight.
            Matrix4 finalMatrix = bone.worldMatrix.multiply(bone.poseMatrix);

            float m00 = finalMatrix.m00;
            float m01 = finalMatrix.m01;
            float m02 = finalMatrix.m02;
            float m10 = finalMatrix.m10;
            float m11 = finalMatrix.m11;
            float m12 = finalMatrix.m12;
            float m20 = finalMatrix.m20;
            float m21 = finalMatrix.m21;
            float m22 = finalMatrix.m22;
            float m30 = finalMatrix.m30;
            float m31 = finalMatrix.m31;
            float m32 = finalMatrix.m32;

            for (int i = 0; i < bone.weights.length; i++)
            {
                BoneWeight weight = bone.weights[i];

                float px = weight.position.x;
                float py = weight.position.y;
                float pz = weight.position.z;

                // Row-vector convention: m30 to m32 hold the translation, and the fourth column is
                // not read, so there is no divide by w.
                float endX = m00 * px + m10 * py + m20 * pz + m30;
                float endY = m01 * px + m11 * py + m21 * pz + m31;
                float endZ = m02 * px + m12 * py + m22 * pz + m32;

                Vertex target = joints[weight.jointIndex].vertices[weight.vertexIndex];
                float inf = weight.weight;

                // The first term for a vertex overwrites the old position and later terms add to
                // it. Example: weights 0.25 and 0.75 from two bones give 0.25·p1 + 0.75·p2. A
                // vertex that no weight refers to keeps its previous position.
                if (!bakedFlags[weight.jointIndex][weight.vertexIndex])
                {
                    bakedFlags[weight.jointIndex][weight.vertexIndex] = true;
                    target.position.x = endX * inf;
                    target.position.y = endY * inf;
                    target.position.z = endZ * inf;
                }
                else
                {
                    target.position.x += endX * inf;
                    target.position.y += endY * inf;
                    target.position.z += endZ * inf;
                }
            }
        }

        for (int i = 0; i < bone.children.size(); i++)
            skinVertices((Bone)bone.children.get(i));
    }

    /**
     * Compares names case-insensitively and returns the first match in list order. A null key, no
     * match, or a track whose name is null yields no result from that track, and null when none
     * matches.
     */
    public final Waypoint findTrack(String key)
    {
        if (key != null)
        {
            int count = namedTracks.size();

            key = key.toLowerCase();
            for (int i = 0; i < count; i++)
            {
                Waypoint checked = (Waypoint)namedTracks.get(i);

                if ((checked.name != null) && (checked.name.toLowerCase().equals(key)))
                    return checked;
            }

        }
        return null;
    }

    /**
     * Grows the array by one per call. A joint's index is its position in call order, and
     * BoneWeight.jointIndex and Bone.jointIndices refer to that order. Add all joints before
     * prepare, which sizes bakedFlags from joints.length.
     */
    public final void addJoint(MeshPart part)
    {
        if (this.joints != null)
        {
            MeshPart[] list = this.joints;
            this.joints = new MeshPart[list.length + 1];
            for (int i = 0; i < list.length; i++)
                this.joints[i] = list[i];
            this.joints[list.length] = part;
        }
        else
        {
            this.joints = new MeshPart[1];
            this.joints[0] = part;
        }
    }

    /**
     * Returns false without changing anything when there is no animation or totalTime equals the
     * last call's. Otherwise it updates each bone's translation, scale, rotation and localMatrix
     * and returns true.
     */
    public final boolean advance(float totalTime)
    {
        if ((!animated) || (lastTime == totalTime))
            return false;

        lastTime = totalTime;

        // Pre-animate the bones
        for (int i = 0; i < bones.size(); i++)
        {
            Bone bone = (Bone)bones.get(i);

            // Starting from the bone's current values means a channel with no keys, or a time past
            // every key, keeps the previous value.
            Vector3 localPos = bone.translation.copy();
            Vector3 localScale = bone.scale.copy();
            Quaternion localRotation = bone.rotation.copy();

            // Starting key indices for the search. advance reads them but does not store the found
            // indices back, so each call starts from the Bone values.
            int posID = bone.positionIndex;
            int scaleID = bone.scaleIndex;
            int rotID = bone.rotationIndex;

            ArrayList posKeys = bone.positionKeys;
            ArrayList scaleKeys = bone.scaleKeys;
            ArrayList rotKeys = bone.rotationKeys;

            // Step 1: Advance through the key frames.
            if (posKeys.size() > 0)
            {
                // The index is kept when key[i-1].time < totalTime <= key[i].time, or moved up one
                // when the next pair brackets the time; anything else falls back to a scan.
                // Example: key times 0,1,2, index 1, totalTime 1.5: key[1] is 1, not >= 1.5, so
                // the first test fails; key[2]=2 >= 1.5 and key[1]=1 < 1.5, so the index becomes
                // 2.
                if ((posID < 0) || (posID >= posKeys.size()))
                    posID = -1;
                else if (((posID > 0) && (((PositionKey)posKeys.get(posID)).time >= totalTime)) && (((PositionKey)posKeys.get(posID - 1)).time < totalTime))
                {
                    // posID stays as it is
                }
                else if (((posID + 1 < posKeys.size()) && (((PositionKey)posKeys.get(posID + 1)).time >= totalTime)) && (((PositionKey)posKeys.get(posID + 0)).time < totalTime))
                    posID++;
                else
                    posID = -1;

                // No time continuity (could have jumped back in time).
                if (posID == -1)
                {

                    // Picks the first key whose time is at or after totalTime. If totalTime is
                    // later than every key, the index stays -1 and the bone keeps its value.
                    for (int x = 0; x < posKeys.size(); x++)
                    {
                        if (((PositionKey)posKeys.get(x)).time >= totalTime)
                        {
                            posID = x;
                            break;
                        }
                    }
                }
                if (posID != -1)
                {
                    // Index 0 means totalTime is at or before the first key, so that key is copied
                    // without blending.
                    if ((interpolationMode != 0) && (posID != 0))
                    {
                        if (interpolationMode == 1)
                        {
                            PositionKey kA = (PositionKey)posKeys.get(posID);
                            PositionKey kB = (PositionKey)posKeys.get(posID - 1);
                            float deltaA = totalTime - kA.time;
                            float deltaB = kB.time - totalTime;
                            // kA is the key at or after the time and kB the one before it. The
                            // factor deltaA/(deltaA+deltaB) equals
                            // (kA.time−totalTime)/(kA.time−kB.time). Example: kB at time 1 with
                            // x=0, kA at time 3 with x=10, totalTime 2: deltaA=−1, deltaB=−1,
                            // factor 0.5, so x=5.
                            localPos.copyFrom(kB.position.subtract(kA.position).scale(1 / (deltaB + deltaA)).scale(deltaA).add(kA.position));
                        }
                    }
                    else
                    {
                        localPos = ((PositionKey)posKeys.get(posID)).position.copy();
                    }
                }
            }

            if (scaleKeys.size() > 0)
            {
                if ((scaleID < 0) || (scaleID >= scaleKeys.size()))
                    scaleID = -1;
                else if (((scaleID > 0) && (((ScaleKey)scaleKeys.get(scaleID)).time >= totalTime)) && (((ScaleKey)scaleKeys.get(scaleID - 1)).time < totalTime))
                {
                    // scaleID stays as it is
                }
                else if (((scaleID + 1 < scaleKeys.size()) && (((ScaleKey)scaleKeys.get(scaleID + 1)).time >= totalTime)) && (((ScaleKey)scaleKeys.get(scaleID + 0)).time < totalTime))
                    scaleID++;
                else
                    scaleID = -1;

                if (scaleID == -1)
                    for (int x = 0; x < scaleKeys.size(); x++)
                    {
                        if (((ScaleKey)scaleKeys.get(x)).time >= totalTime)
                        {
                            scaleID = x;
                            break;
                        }
                    }

                if (scaleID != -1)
                {
                    // Declared at block level but used only by the linear branch, with the same
                    // meaning as for positions.
                    float deltaA = 0;
                    float deltaB = 0;

                    if ((interpolationMode != 0) && (scaleID != 0))
                    {
                        if (interpolationMode == 1)
                        {
                            ScaleKey kA = (ScaleKey)scaleKeys.get(scaleID);
                            ScaleKey kB = (ScaleKey)scaleKeys.get(scaleID - 1);
                            deltaA = totalTime - kA.time;
                            deltaB = kB.time - totalTime;
                            // Same blend as for positions: kA's scale moved toward kB's by the
                            // fraction of the gap already covered.
                            localScale.copyFrom(kB.scale.subtract(kA.scale).scale(1 / (deltaB + deltaA)).scale(deltaA).add(kA.scale));
                        }
                    }
                    else
                        localScale = ((ScaleKey)scaleKeys.get(scaleID)).scale.copy();
                }
            }

            if (rotKeys.size() > 0)
            {
                if ((rotID < 0) || (rotID >= rotKeys.size()))
                    rotID = -1;
                else if (((rotID > 0) && (((RotationKey)rotKeys.get(rotID)).time >= totalTime)) && (((RotationKey)rotKeys.get(rotID - 1)).time < totalTime))
                {
                    // rotID stays as it is
                }
                else if (((rotID + 1 < rotKeys.size()) && (((RotationKey)rotKeys.get(rotID + 1)).time >= totalTime)) && (((RotationKey)rotKeys.get(rotID + 0)).time < totalTime))
                    rotID++;
                else
                    rotID = -1;

                if (rotID == -1)
                    for (int x = 0; x < rotKeys.size(); x++)
                        if (((RotationKey)rotKeys.get(x)).time >= totalTime)
                        {
                            rotID = x;
                            break;
                        }

                if (rotID != -1)
                {
                    if ((interpolationMode != 0) && (rotID != 0))
                    {
                        if (interpolationMode == 1)
                        {
                            RotationKey kA = (RotationKey)rotKeys.get(rotID);
                            RotationKey kB = (RotationKey)rotKeys.get(rotID - 1);
                            float deltaA = totalTime - kA.time;
                            float deltaB = kB.time - totalTime;

                            // The fraction is 0 at kA's time and nears 1 toward kB's. Example: kB
                            // at 1, kA at 3, totalTime 2.5 gives deltaA=−0.5, deltaB=−1.5 and a
                            // fraction of 0.25.
                            localRotation.interpolate(kA.rotation, kB.rotation, deltaA / (deltaB + deltaA));
                        }
                    }
                    else
                        localRotation = ((RotationKey)rotKeys.get(rotID)).rotation.copy();
                }
            }

            // Copies keep the bone's vectors separate from the key data and from these
            // temporaries.
            bone.translation = localPos.copy();
            bone.scale = localScale.copy();
            bone.rotation = localRotation.copy();

        }

        // Second pass: turns each bone's sampled values into its localMatrix.
        for (int i = 0; i < bones.size(); i++)
        {
            Bone bone = (Bone)bones.get(i);
            Matrix4 transform;

            // A bone with no keys in any channel uses its bind pose unchanged.
            if ((bone.positionKeys.size() <= 0) && (bone.scaleKeys.size() <= 0) && (bone.rotationKeys.size() <= 0))
                transform = bone.bindPose.copy();
            else
            {
                if (bone.rotation == null)
                    bone.rotation = new Quaternion();
                if (bone.translation == null)
                    bone.translation = new Vector3();

                // Standard rotation matrix of a unit quaternion, written in the same row layout
                // the skinning code reads.
                transform = new Matrix4(false); {
                    float 	xx, xy, xz, xw, yy, yz, yw, zz, zw;
                    Quaternion rotation = bone.rotation;
                    xx      = rotation.x * rotation.x;
                    xy      = rotation.x * rotation.y;
                    xz      = rotation.x * rotation.z;
                    xw      = rotation.x * rotation.w;
                    yy      = rotation.y * rotation.y;
                    yz      = rotation.y * rotation.z;
                    yw      = rotation.y * rotation.w;
                    zz      = rotation.z * rotation.z;
                    zw      = rotation.z * rotation.w;

                    transform.m00  = 1 - 2 * yy - 2 * zz;
                    transform.m01  =     2 * ( xy - zw );
                    transform.m02  =     2 * ( xz + yw );
                    transform.m03  =     0;

                    transform.m10  =     2 * ( xy + zw );
                    transform.m11  = 1 - 2 * xx - 2 * zz;
                    transform.m12  =     2 * ( yz - xw );
                    transform.m13  = 0;

                    transform.m20  =     2 * ( xz - yw );
                    transform.m21  =     2 * ( yz + xw );
                    transform.m22  = 1 - 2 * xx - 2 * yy;
                    transform.m23  =     0;

                    transform.m30 = 0;
                    transform.m31 = 0;
                    transform.m32 = 0;
                    transform.m33 = 1;

                    transform.isIdentity = false;
                }

                // Apply the translation.
                {
                    Vector3 translation = bone.translation;
                    final float x = translation.x;
                    final float y = translation.y;
                    final float z = translation.z;

                    transform.m00 = transform.m00 + transform.m03 * x;
                    transform.m01 = transform.m01 + transform.m03 * y;
                    transform.m02 = transform.m02 + transform.m03 * z;
                    transform.m10 = transform.m10 + transform.m13 * x;
                    transform.m11 = transform.m11 + transform.m13 * y;
                    transform.m12 = transform.m12 + transform.m13 * z;
                    transform.m20 = transform.m20 + transform.m23 * x;
                    transform.m21 = transform.m21 + transform.m23 * y;
                    transform.m22 = transform.m22 + transform.m23 * z;
                    transform.m30 = transform.m30 + transform.m33 * x;
                    transform.m31 = transform.m31 + transform.m33 * y;
                    transform.m32 = transform.m32 + transform.m33 * z;
                    transform.isIdentity = false;
                }

                // A keyed bone is then composed under its parent in updateBoneTransforms.
                bone.dirty = false;

                // Scale the node if required.
                if (bone.scaleKeys.size() > 0)
                {
                    if ((bone.scale != null) && !(FloatUtils.isOne(bone.scale.x) && FloatUtils.isOne(bone.scale.y) && FloatUtils.isOne(bone.scale.z)))
                    {
                        Vector3 scaleV = bone.scale;

                        transform.m00 = transform.m00 * scaleV.x;
                        transform.m01 = transform.m01 * scaleV.x;
                        transform.m02 = transform.m02 * scaleV.x;
                        transform.m03 = transform.m03 * scaleV.x;
                        transform.m10 = transform.m10 * scaleV.y;
                        transform.m11 = transform.m11 * scaleV.y;
                        transform.m12 = transform.m12 * scaleV.y;
                        transform.m13 = transform.m13 * scaleV.y;
                        transform.m20 = transform.m20 * scaleV.z;
                        transform.m21 = transform.m21 * scaleV.z;
                        transform.m22 = transform.m22 * scaleV.z;
                        transform.m23 = transform.m23 * scaleV.z;
                    }
                }
            }

            // Every bone gets a new local matrix, whether or not it has keys.
            bone.localMatrix = transform;
        }

        return true;
    }

    @Override
    public final int getFrameCount()
    {
        // Rounds down, so a duration of 12.7 reports 12 frames.
        return (int)Math.floor(duration);
    }

    @Override
    public final BoundingBox getBoundingBox()
    {
        // Returns the animator's own instance, so changes made by a caller change this box too.
        return boundingBox;
    }

    /**
     * Merges the bounds of all parts after refreshing each with updateBounds. No joints leaves the
     * box in its reset state.
     */
    public final void computeBoundingBox()
    {
        boundingBox.reset();

        if ((joints == null) || (joints.length <= 0))
            return;

        // The first part's bounds are used as they are, without its transform; each later part is
        // moved by its transform when it has one.
        MeshPart part = joints[0];
        part.updateBounds();
        boundingBox.minEdge = part.bounds.minEdge.copy();
        boundingBox.maxEdge = part.bounds.maxEdge.copy();

        for (int i = 1; i < joints.length; i++)
        {
            part = joints[i];
            part.updateBounds();
            if (part.transform == null)
                boundingBox.includeBox(part.bounds);
            else
            {
                BoundingBox temp = part.bounds.copy();

                part.transform.transformBounds(temp);

                boundingBox.includeBox(temp);
            }
        }
    }

    public final void rebuild()
    {
        // Returns early only when there is no animation and joints is set.
        if ((!animated) && (joints != null))
            return;

        // Uses the local matrices from the latest advance, so advance must run first for a new
        // time to show.
        updateBoneTransforms(null, null);

        for (int i = 0; i < bones.size(); i++)
        {
            Bone bone = (Bone)bones.get(i);
            // If several bones list the same joint, the last bone in the bones list sets its
            // transform.
            for (int emit1 = 0; emit1 < bone.jointIndices.size(); emit1++)
                joints[((Integer)bone.jointIndices.get(emit1)).intValue()].transform = bone.worldMatrix.copy();

        }

        // Clearing the flags makes skinVertices overwrite each vertex on its first term instead of
        // adding to last frame's result.
        for (int i = 0; i < joints.length; i++)
        {
            boolean[] map = bakedFlags[i];

            for (int emit1 = 0; emit1 < map.length; emit1++)
                map[emit1] = false;
        }

        for (int i = 0; i < rootBones.size(); i++)
            skinVertices((Bone)rootBones.get(i));
    }

    /**
     * Prepares the animator once all bones and joints are added.
     */
    public final void prepare()
    {
        // lastTime of -1 makes the next advance run for any time other than -1.
        boolean hasParent = false;
        lastTime = -1;
        previousTime = -1;

        // Root search over every pair of bones. Example: bones A, B, C with A.children = [B] makes
        // A and C roots.
        for (int i = 0; i < bones.size(); i++)
        {
            hasParent = false;
            // hasParent is set when the bone appears as some bone's child. Only bones never found
            // that way are added. rootBones is appended to, not cleared, so run this once.
            for (int j = 0; j < bones.size(); j++)
            {
                Bone iBone = (Bone)bones.get(j);

                for (int k = 0; k < iBone.children.size(); k++)
                    if (iBone.children.get(k) == bones.get(i))
                        hasParent = true;
            }
            if (!hasParent)
            {
                rootBones.add((Bone)bones.get(i));
            }
        }

        // joints must be set before this call, since its length is read here.
        bakedFlags = new boolean[joints.length][];
        for (int i = 0; i < joints.length; i++)
        {
            int numVertices = joints[i].getVertexCount();
            bakedFlags[i] = new boolean[numVertices];

            boolean[] map = bakedFlags[i];

            for (int j = 0; j < numVertices; j++)
                map[j] = false;
        }

        animated = false;

        // The skeleton counts as animated when any bone has a key in any channel or has weights.
        for (int i = 0; i < bones.size(); i++)
        {
            Bone bone = (Bone)bones.get(i);

            if ((bone.positionKeys.size() > 0) || (bone.scaleKeys.size() > 0) || (bone.rotationKeys.size() > 0) || (bone.weights != null))
            {
                animated = true;
                break;
            }
        }

        if (animated)
        {
            // The last entry of each key list is taken as its end time. Example: position keys
            // ending at 2.5 and rotation keys ending at 4 give a duration of 4.
            duration = 0;
            for (int i = 0; i < bones.size(); i++)
            {
                Bone bone = (Bone)bones.get(i);

                if (bone.positionKeys.size() > 0)
                {
                    PositionKey key = (PositionKey)bone.positionKeys.get(bone.positionKeys.size() - 1);
                    if (key.time > duration)
                        duration = key.time;
                }

                if (bone.scaleKeys.size() > 0)
                {
                    ScaleKey key = (ScaleKey)bone.scaleKeys.get(bone.scaleKeys.size() - 1);
                    if (key.time > duration)
                        duration = key.time;
                }

                if (bone.rotationKeys.size() > 0)
                {
                    RotationKey key = (RotationKey)bone.rotationKeys.get(bone.rotationKeys.size() - 1);
                    if (key.time > duration)
                        duration = key.time;
                }
            }
        }

        // Captures the current position and normal of each weighted vertex as its rest pose;
        // skinVertices later reads these positions instead of the vertex data.
        if ((animated) && (!baked))
        {
            baked = true;

            for (int i = 0; i < bones.size(); i++)
            {
                Bone bone = (Bone)bones.get(i);

                if (bone.weights != null)
                {
                    for (int j = 0; j < bone.weights.length; j++)
                    {
                        BoneWeight bWeight = bone.weights[j];
                        int jointID = bWeight.jointIndex;
                        int vertexID = bWeight.vertexIndex;

                        Vertex v = joints[jointID].vertices[vertexID];
                        bWeight.position = v.position.copy();
                        bWeight.normal = v.normal.copy();
                    }
                }
            }
        }

        // Builds the accumulated bind poses and their inverses, and resets every bone's local and
        // world matrices.
        linkBone(null, null);

        // Gives each listed part the bone's world matrix, which at this point is its accumulated
        // bind pose.
        for (int i = 0; i < bones.size(); i++)
        {
            Bone bone = (Bone)bones.get(i);
            for (int j = 0; j < bone.jointIndices.size(); j++)
                joints[((Integer)bone.jointIndices.get(j)).intValue()].transform = bone.worldMatrix.copy();

        }

        if ((joints == null) || (joints.length == 0))
            boundingBox.reset();
        else
        {
            MeshPart part = joints[0];
            // Same merge as computeBoundingBox, but the parts' bounds are not recomputed first.
            boundingBox.minEdge = part.bounds.minEdge.copy();
            boundingBox.maxEdge = part.bounds.maxEdge.copy();

            for (int i = 1; i < joints.length; i++)
            {
                part = joints[i];
                if (part.transform == null)
                    boundingBox.includeBox(part.bounds);
                else
                {
                    BoundingBox temp = part.bounds.copy();
                    part.transform.transformBounds(temp);
                    boundingBox.includeBox(temp);
                }
            }
        }

        // Prints whether animation was found, the root count and the duration to standard output.
        String info = "HasAnimation:" + animated + " Roots:" + rootBones.size() + " Frames:" + duration;
        System.out.println(info);
    }

}
