package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Coordinates scene traversal, rendering layers, picking queries, and runtime input dispatch.
 */
public final class SceneManager
{
    private SceneNode root;
    private Matrix4 lastTransform;
    private Camera camera;
    private int mode;
    private int idleFrames;
    /**
     * The layer lists are rebuilt at the start of each render() and are null before the first one.
     */
    private ArrayList lightNodes;
    private ArrayList solidNodes;
    private ArrayList firstNodes;
    private ArrayList transparentNodes;
    private ArrayList lastNodes;
    private Vector3 cameraPosition;
    private RenderContext renderer;
    private boolean forceUpdate;
    private FloatRect ambientColor = new FloatRect();
    private int timeStamp;
    private ArrayList inputListeners;
    public Vector3 lastHitPosition = new Vector3();
    private ArrayList pendingRemovals;

    /// Creates a scene manager that owns traversal state for the specified root node.
    public SceneManager(SceneNode root)
    {
        this.ambientColor.alpha = 1.0F;
        this.ambientColor.red = 0.0F;
        this.ambientColor.green = 0.0F;
        this.ambientColor.blue = 0.0F;
        // Mode 1 redraws on a view or scene change. A timeStamp of 0 marks the start time as not
        // yet recorded.
        this.mode = 1;
        this.root = root;
        this.lastTransform = new Matrix4();
        this.idleFrames = 0;
        this.forceUpdate = false;
        this.timeStamp = 0;
        this.inputListeners = new ArrayList();
        this.pendingRemovals = new ArrayList();
    }

    /// Performs a recursive picking pass using current text-element bounds.
    private SceneNode pickNode(SceneNode node, int x, int y, boolean clickableOnly)
    {
        // Depth-first, parent before children, edges inclusive. With clickableOnly, non-clickable
        // labels are passed over, but their children are still searched.
        TextElement label = null;
        if (node instanceof TextElement)
            label = (TextElement)node;

        if ((label != null) && label.visible)
        {
            if ((!clickableOnly) || (clickableOnly && label.isClickable()))
            {
                Rect bounds = label.getBounds(this.renderer);

                if ((bounds.x <= x) && (bounds.y <= y) && (bounds.x + bounds.width >= x) && (bounds.y + bounds.height >= y))
                    return label;
            }
        }

        for (int i = 0; i < node.children.size(); ++i)
        {
            SceneNode result = pickNode((SceneNode)node.children.get(i), x, y, clickableOnly);
            if (result != null)
                return result;
        }

        return null;
    }

    /// Performs a recursive name lookup.
    private SceneNode findNodeByName(SceneNode node, String name)
    {
        // Preorder search, so the first match wins when names repeat. Every visited node needs a
        // non-null name.
        if (node.name.equals(name))
            return node;

        for (int i = 0; i < node.children.size(); ++i)
        {
            SceneNode result = findNodeByName((SceneNode)node.children.get(i), name);
            if (result != null)
                return result;
        }

        return null;
    }

    /// Collects all nodes assignable to the requested type.
    private void collectNodesOfType(SceneNode node, Class type, ArrayList result)
    {
        // Matches subclasses too; results come out in preorder.
        if (type.isAssignableFrom(node.getClass()))
            result.add(node);

        for (int i = 0; i < node.children.size(); ++i)
            this.collectNodesOfType((SceneNode)node.children.get(i), type, result);
    }

    /// Collects all nodes carrying a specific behavior class.
    private void collectNodesWithComponent(SceneNode node, Class type, ArrayList result)
    {
        if (node.getComponent(type) != null)
            result.add(node);

        for (int i = 0; i < node.children.size(); ++i)
            this.collectNodesWithComponent((SceneNode)node.children.get(i), type, result);
    }

    /// Performs a recursive depth-id lookup.
    private SceneNode findNodeById(SceneNode node, int id)
    {
        // Compares the id field; the first match in preorder wins.
        if (node.id == id)
            return node;

        for (int i = 0; i < node.children.size(); ++i)
        {
            SceneNode result = findNodeById((SceneNode)node.children.get(i), id);
            if (result != null)
                return result;
        }

        return null;
    }

    /// Returns the renderer assigned for the current frame.
    public final RenderContext getRenderer()
    {
        return this.renderer;
    }

    /// Finds a node by name within the current scene tree.
    public final SceneNode findNode(String name)
    {
        if (this.root == null)
            return null;
        else
            return this.findNodeByName(this.root, name);
    }

    /// Returns all nodes assignable to the specified type.
    public final ArrayList getNodesOfType(Class type)
    {
        // Null when there is no root; otherwise a new list that may be empty.
        if (this.root == null)
            return null;

        ArrayList result = new ArrayList();
        this.collectNodesOfType(this.root, type, result);
        return result;
    }

    /// Broadcasts a key-down event to registered input behaviors.
    public final void dispatchChar(char ch)
    {
        // Listeners are called in registration order.
        for (int i = 0; i < this.inputListeners.size(); ++i)
            ((InputBehaviour)this.inputListeners.get(i)).onKeyDown(ch);
    }

    /// Sets the scene-manager update mode.
    public final void setMode(int mode)
    {
        this.mode = mode;
    }

    /// Broadcasts a primary-press event to registered input behaviors.
    public final void dispatchPress(int x, int y)
    {
        for (int i = 0; i < this.inputListeners.size(); ++i)
            ((InputBehaviour)this.inputListeners.get(i)).onPress(x, y, 0);
    }

    /// Registers one behavior to receive pointer and keyboard callbacks.
    public final void addListener(InputBehaviour listener)
    {
        if (listener == null)
            return;

        // Identity check: registering the same listener twice does nothing, and null is ignored.
        for (int i = 0; i < this.inputListeners.size(); ++i)
        {
            if (this.inputListeners.get(i) == listener)
                return;
        }

        this.inputListeners.add(listener);
    }

    /// Sets the active camera.
    public final void setCamera(Camera camera)
    {
        this.camera = camera;
    }

    /// Assigns the ambient colour applied before the scene layers are drawn.
    public final void setAmbientColor(FloatRect ambientColor)
    {
        this.ambientColor = ambientColor;
    }

    /// Adds a node to the requested renderer layer during traversal.
    public final void addToLayer(SceneNode node, int layer)
    {
        // Layers: 0 solid, 1 drawn before the clear, 3 nearest first, 4 drawn last, 5 farthest
        // first. Any other value drops the node. Intended only during render traversal.
        switch (layer)
        {
            case 0:
                this.solidNodes.add(node);
                break;

            case 1:
                this.firstNodes.add(node);
                break;

            case 3:
                this.lightNodes.add(node);
                break;

            case 4:
                this.lastNodes.add(node);
                break;

            case 5:
                this.transparentNodes.add(node);
                break;

            default:
                break;
        }
    }

    /// Updates scene timing and lazy-update state for the supplied renderer.
    public final boolean updateFrame(RenderContext renderer)
    {
        boolean updateScene = false;
        this.renderer = renderer;

        if (this.timeStamp == 0)
            this.timeStamp = Clock.getTime();

        // A removal fires once the clock is past expireTime. The node is detached from its parent
        // by identity; a node without a parent is simply dropped from the queue.
        if (this.pendingRemovals.size() != 0)
        {
            int t = Clock.getTime();

            for (int i = 0; i < this.pendingRemovals.size(); ++i)
            {
                PendingRemoval removal = (PendingRemoval)this.pendingRemovals.get(i);

                if (removal.expireTime >= t)
                    continue;

                if (removal.node.parent != null)
                {
                    SceneNode pn = removal.node.parent;
                    SceneNode r = removal.node;

                    for (int j = 0; j < pn.children.size(); ++j)
                    {
                        if (pn.children.get(j) == r)
                        {
                            pn.children.remove(j);
                            break;
                        }
                    }
                }

                this.pendingRemovals.remove(i);
                // Step back so the entry shifted into slot i is not skipped.
                --i;
                updateScene = true;
            }
        }

        // Animation runs on every call, even when no redraw follows.
        if (this.root.animate(this, Clock.getTime()))
            updateScene = true;

        // Compares this frame's projection × view with the one render() stored. Without a camera
        // it stays false, so modes 0 and 1 always redraw.
        boolean viewSame = false;
        if (this.camera != null)
        {
            Matrix4 test = new Matrix4(false);
            this.camera.projectionMatrix.copyTo(test);
            Matrix4 mul = test.multiply(this.camera.viewMatrix);
            Matrix4 thismul = this.lastTransform;
            viewSame = FloatUtils.approxEquals(mul.m00, thismul.m00)
                       && FloatUtils.approxEquals(mul.m01, thismul.m01)
                       && FloatUtils.approxEquals(mul.m02, thismul.m02)
                       && FloatUtils.approxEquals(mul.m03, thismul.m03)
                       && FloatUtils.approxEquals(mul.m10, thismul.m10)
                       && FloatUtils.approxEquals(mul.m11, thismul.m11)
                       && FloatUtils.approxEquals(mul.m12, thismul.m12)
                       && FloatUtils.approxEquals(mul.m13, thismul.m13)
                       && FloatUtils.approxEquals(mul.m20, thismul.m20)
                       && FloatUtils.approxEquals(mul.m21, thismul.m21)
                       && FloatUtils.approxEquals(mul.m22, thismul.m22)
                       && FloatUtils.approxEquals(mul.m23, thismul.m23)
                       && FloatUtils.approxEquals(mul.m30, thismul.m30)
                       && FloatUtils.approxEquals(mul.m31, thismul.m31)
                       && FloatUtils.approxEquals(mul.m32, thismul.m32)
                       && FloatUtils.approxEquals(mul.m33, thismul.m33);
        }

        // Mode 0 redraws when the view changed, mode 1 also when the scene changed, mode 2 always.
        boolean fullUpdate = this.forceUpdate
                             || (this.mode == 0 && !viewSame)
                             || (this.mode == 1 && (!viewSame || updateScene))
                             || (this.mode == 2);

        if (fullUpdate)
        {
            this.idleFrames = 0;
            this.forceUpdate = false;
        }
        else
        {
            // After changes stop, one extra frame still returns true. Example: change → true, idle
            // → true, idle → false.
            if (this.idleFrames <= 0)
                this.idleFrames++;
            else
                return false;
        }

        return true;
    }

    /// Returns the currently active scene camera.
    public final Camera getCamera()
    {
        return this.camera;
    }

    /// Returns all nodes carrying the specified behavior type.
    public final ArrayList getNodesWithComponent(Class type)
    {
        if (this.root == null)
            return null;

        ArrayList result = new ArrayList();
        this.collectNodesWithComponent(this.root, type, result);
        return result;
    }

    /// Broadcasts a key-up event to registered input behaviors.
    public final void dispatchCharUp(char ch)
    {
        for (int i = 0; i < this.inputListeners.size(); ++i)
            ((InputBehaviour)this.inputListeners.get(i)).onKeyUp(ch);
    }

    /// Traverses the scene graph and renders all active layers with the renderer.
    public final void render(RenderContext renderer)
    {
        // Fresh lists each frame, so nodes that stop calling addToLayer are no longer drawn.
        this.solidNodes = new ArrayList();
        this.transparentNodes = new ArrayList();
        this.firstNodes = new ArrayList();
        this.lightNodes = new ArrayList();
        this.lastNodes = new ArrayList();
        this.root.render(this);

        if (this.camera != null)
        {
            this.camera.accept(renderer);
            // cameraPosition keeps its last value if the camera is later removed.
            this.cameraPosition = this.camera.worldTransform.getTranslation();
        }

        // Layer 1 is drawn before the clear and before the ambient colour is applied.
        for (int i = 0; i < this.firstNodes.size(); ++i)
            ((SceneNode)this.firstNodes.get(i)).accept(renderer);

        renderer.clearFrame();
        renderer.setAmbientLight(this.ambientColor);

        // Sorting is skipped while no camera position is known.
        if ((this.lightNodes.size() > 0) && (this.cameraPosition != null))
        {
            NearestFirstComparator c = new NearestFirstComparator(this, this.cameraPosition);
            Collections.sort(this.lightNodes, c);
            int cnt = Math.min(this.lightNodes.size(), 4);
            for (int i = 0; i < cnt; ++i)
                ((SceneNode)this.lightNodes.get(i)).accept(renderer);
        }

        for (int i = 0; i < this.solidNodes.size(); ++i)
            ((SceneNode)this.solidNodes.get(i)).accept(renderer);

        // Farthest first, so blended surfaces are drawn back to front.
        if (this.transparentNodes.size() > 0)
        {
            FarthestFirstComparator c = new FarthestFirstComparator(this, this.cameraPosition);
            Collections.sort(this.transparentNodes, c);

            for (int i = 0; i < this.transparentNodes.size(); ++i)
                ((SceneNode)this.transparentNodes.get(i)).accept(renderer);
        }

        for (int i = 0; i < this.lastNodes.size(); ++i)
            ((SceneNode)this.lastNodes.get(i)).accept(renderer);

        if (this.camera != null)
        {
            // Stored in the same multiplication order as updateFrame, so the next comparison is
            // like-for-like.
            this.camera.projectionMatrix.copyTo(this.lastTransform);
            this.lastTransform = this.lastTransform.multiply(this.camera.viewMatrix);
        }
    }

    /// Schedules one node for removal after the requested delay.
    public final void scheduleRemoval(SceneNode node, int deltaMs)
    {
        PendingRemoval i = new PendingRemoval(this);
        i.node = node;
        // Example: scheduled at 1000 with 500 gives 1500; the node goes on the first updateFrame
        // after 1500.
        i.expireTime = Clock.getTime() + deltaMs;
        this.pendingRemovals.add(i);
    }

    /// Requests a full scene update on the next eligible frame.
    public final void requestUpdate()
    {
        // Cleared by the next updateFrame, which then returns true whatever the mode.
        this.forceUpdate = true;
    }

    /// Broadcasts a pointer-drag event to registered input behaviors.
    public final void dispatchMove(int x, int y)
    {
        for (int i = 0; i < this.inputListeners.size(); ++i)
            ((InputBehaviour)this.inputListeners.get(i)).onDrag(x, y);
    }

    /// Returns the time recorded on the first frame update.
    public final int getTimeStamp()
    {
        // Zero until the first updateFrame.
        return this.timeStamp;
    }

    /// Returns the first pickable node found under the specified screen position.
    public final SceneNode pickNodeAt(int x, int y)
    {
        // Only clickable labels are considered.
        if (this.root == null)
            return null;
        else
            return this.pickNode(this.root, x, y, true);
    }

    /// Returns the current scene root.
    public final SceneNode getRoot()
    {
        return this.root;
    }

    /// Finds a node by its depth id within the current scene tree.
    public final SceneNode getNodeById(int id)
    {
        if (this.root == null)
            return null;
        else
            return this.findNodeById(this.root, id);
    }

    /// Broadcasts a primary-release event to registered input behaviors.
    public final void dispatchRelease(int x, int y)
    {
        for (int i = 0; i < this.inputListeners.size(); ++i)
            ((InputBehaviour)this.inputListeners.get(i)).onRelease(x, y, 0);
    }
}
