/*
 * Forms a scene graph node with a local translation, rotation and scale, a parent link, child
 * nodes and a list of InputBehaviour components. animate updates the components, then recomputes
 * worldTransform from the parent's, then recurses into the children, so a parent's world matrix is
 * current before any child reads it. render walks the visible subtree. The bounds, material and
 * clone methods return empty defaults in this class, and copyInto copies the base state into
 * another node under a given parent.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public class SceneNode
{
    public Behavior collisionMesh;

    public String name;
    public int order;
    public boolean visible = true;
    public int layer;

    public Vector3 translation;
    public Vector3 rotation;
    public Vector3 scale;

    public SceneNode parent;
    public Matrix4 worldTransform;

    public int id;
    public ArrayList children;
    public ArrayList components;

    /**
     * Passed to each component's duplicate in copyInto and shared by reference with the copy.
     */
    public SceneManager renderContext;

    /**
     * Returns a new empty box on every call in this class.
     */
    public BoundingBox getBoundingBox()
    {
        return new BoundingBox();
    }

    /**
     * Uses worldTransform as last computed, so the result is only as current as the last
     * updateWorldTransform or animate call.
     */
    public BoundingBox getWorldBoundingBox()
    {
        BoundingBox box = getBoundingBox();
        // The bounds from getBoundingBox are copied first, so the transform below changes only the
        // copy.
        BoundingBox worldBox = box.copy();

        Matrix4 matrix = worldTransform;

        matrix.transformBounds(worldBox);

        return worldBox;
    }

    public SceneNode createClone(SceneNode parent, int oldId, int newId)
    {
        return null; // SceneNodes do not contain anything by default.
    }

    public RenderState getMaterial(int index)
    {
        return null; // SceneNodes do not hold anything by default.
    }

    /**
     * Scale starts at (1,1,1), so a fresh node's getLocalTransform skips the scale matrix.
     */
    public SceneNode()
    {
        translation = new Vector3();
        rotation = new Vector3();
        scale = new Vector3();
        scale.x = 1;
        scale.y = 1;
        scale.z = 1;
        worldTransform = new Matrix4();

        children = new ArrayList();
        components = new ArrayList();
    }

    public int getMaterialCount()
    {
        return 0;
    }

    /**
     * Rotation and translation go into one matrix, and a scale matrix is multiplied on the right
     * only when some component differs from exactly 1. For scale (2,1,1) the extra multiply runs;
     * for (1,1,1) it is skipped. The test is exact, so 0.9999999 still triggers it.
     */
    public Matrix4 getLocalTransform()
    {
        Matrix4 result = new Matrix4();
        result.setRotation(rotation);
        result.setTranslation(translation);

        if(scale.x != 1.0f || scale.y != 1.0f || scale.z != 1.0f)
        {
            Matrix4 matrixScale = new Matrix4();
            matrixScale.setScale(scale);
            result = result.multiply(matrixScale);
        }

        return result;
    }

    /**
     * Reads parent.worldTransform without refreshing it, so the parent must be updated first;
     * animate does this by updating a node before recursing into its children.
     */
    public final void updateWorldTransform()
    {
        if(parent != null)
            worldTransform = parent.worldTransform.multiply(getLocalTransform());
        else
            worldTransform = getLocalTransform();
    }

    public void accept(RenderContext renderContext)
    {
    }

    /**
     * An invisible node hides its whole subtree; the base node draws nothing itself and only
     * forwards to its children.
     */
    public void render(SceneManager host)
    {
        if(!visible)
            return;

        for(int i = 0; i < children.size(); i++)
            ((SceneNode)children.get(i)).render(host);
    }

    /**
     * Null is ignored. The child is not taken out of a previous parent's children list, so adding
     * it under two parents leaves it in both lists, with parent pointing to the last one.
     */
    public final void addChild(SceneNode child)
    {
        if(child != null)
        {
            child.parent = this;
            children.add(child);
        }
    }

    /**
     * Null is ignored; the same behaviour can be added more than once.
     */
    public final void addComponent(InputBehaviour behaviour)
    {
        if(behaviour != null)
        {
            components.add(behaviour);
        }
    }

    /**
     * Asks each behaviour in order and returns the first answer whose class is exactly
     * componentType; an instance of a subclass does not match.
     */
    public final SceneAttachment findComponent(Class componentType)
    {
        for(int i = 0; i < components.size(); i++)
        {
            InputBehaviour child = (InputBehaviour)components.get(i);
            SceneAttachment result = child.getComponent(componentType);
            if((result != null) && (result.getClass() == componentType))
                return result;
        }
        return null;
    }

    /**
     * Matches the exact runtime class only, so subclasses of componentType are not found.
     */
    public final InputBehaviour getComponent(Class componentType)
    {
        for(int i = 0; i < components.size(); i++)
        {
            if(((InputBehaviour)components.get(i)).getClass() == componentType)
                return (InputBehaviour)components.get(i);
        }
        return null;
    }

    /**
     * Compares by reference and removes only the first occurrence.
     */
    public final void removeComponent(InputBehaviour behaviour)
    {
        if(behaviour != null)
        {
            for(int i = 0; i < components.size(); i++)
            {
                if((InputBehaviour)components.get(i) == behaviour)
                {
                    components.remove(i);
                    return;
                }
            }
        }
    }

    /**
     * Returns true when any component update or any child's animate returned true, because pick is
     * an OR over all of them. An invisible node returns false at once, and none of its components,
     * its world transform or its children are updated.
     */
    public boolean animate(SceneManager host, int timeMS)
    {
        if(!visible)
            return false;

        int count = components.size();
        boolean pick = false;
        for(int i = 0; i < count; )
        {
            InputBehaviour behaviour = (InputBehaviour)components.get(i);
            if(behaviour.update(this, timeMS) || pick)
                pick = true;
            else
                pick = false;

            // Only move on when the behaviour did not add new components.
            int edit = components.size();
            // Example: with two components, if the first adds a third, edit is 3 and i stays 0, so
            // the first is updated again. If it removes one instead, i still moves on.
            if(count >= edit)
                i++;
            count = edit;
        }

        // Runs after the components so that changes they make to translation, rotation or scale
        // take effect this frame, and before the children so that they compose with the fresh
        // matrix.
        updateWorldTransform();

        for(int i = 0; i < children.size(); i++)
        {
            SceneNode ent = (SceneNode)children.get(i);
            if(ent.animate(host, timeMS) || pick)
                pick = true;
            else
                pick = false;
        }

        return pick;
    }

    /**
     * Copies this node's state into copy and attaches it under parent. Components are duplicated,
     * while renderContext is shared rather than copied.
     */
    protected final void copyInto(SceneNode copy, SceneNode parent, int oldId, int newId)
    {
        // name must not be null, since new String(null) throws NullPointerException.
        copy.name = new String(name);
        copy.visible = visible;
        copy.layer = layer;
        copy.translation = translation.copy();
        copy.rotation = rotation.copy();
        copy.scale = scale.copy();
        copy.order = order;
        // Only the parent link is set here; adding copy to parent's children is left to the
        // caller.
        copy.parent = parent;

        for(int i = 0; i < children.size(); i++)
        {
            SceneNode node = (SceneNode)children.get(i);
            if(node != null)
            {
                // The base createClone returns null, so children are copied only where a subclass
                // overrides createClone.
                SceneNode found = node.createClone(copy, -1, -1);
                if(found != null)
                    copy.addChild(found);
            }
        }

        // Each duplicate goes through addComponent, so a behaviour whose duplicate returns null is
        // dropped from the copy.
        for(int i = 0; i < components.size(); i++)
        {
            InputBehaviour behaviour = (InputBehaviour)components.get(i);
            copy.addComponent(behaviour.duplicate(renderContext, oldId, newId));
        }

        // When worldTransform is null, the copy keeps the matrix from its own constructor.
        if(worldTransform != null)
            copy.worldTransform = worldTransform.copy();

        copy.renderContext = renderContext;
    }

}
