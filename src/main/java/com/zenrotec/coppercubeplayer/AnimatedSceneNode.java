/*
 * Plays a frame range of a model. animate turns the time since startTick into currentFrame, and
 * accept passes that frame to a skinned animator, refreshes the bounding box and draws each joint
 * mesh with the RenderState of the same index in keyframes. render picks layer 5 when any of those
 * states is transparent. setRange clamps a new range and resets currentFrame and startTick so
 * playback restarts from startFrame. The keyframes list serves as the material list and grows one
 * entry at a time through getMaterial.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

/**
 * animated mesh scene node
 */
public final class AnimatedSceneNode extends SceneNode
{	
	public AnimatedSceneNode()
	{
		super();
		this.keyframes = new ArrayList();
		this.frameStep = 0.25f;
		// startTick begins at the construction time, so elapsed animation time counts from here
		// until setRange resets it.
		this.startTick = Clock.getTime();
	}
	
	/** the actual model object (NOT a scene node) */
	public AnimationBase model;
	
	/** the animation start point in frames */
	public int startFrame;
	/** the animation end point in frames */
	public int endFrame;
	/** should the animation ping-pong? */
	public boolean pingPong;
	/** the current animation time index in frames */
	public float currentFrame;
	
	
	private float lastFrame;
	
	public int startTick;
	
	/** time stamp of the last frame update */
	private int lastTick = 0;
	private float blendSpeed = 0.0f;
	private float blendOffset = 0.0f;
	
	@Override
	public final RenderState getMaterial(int meshNumber)
	{
		if (this.keyframes!=null)
		{
			if ((meshNumber>=0)&&(meshNumber<this.keyframes.size()))
			{
				return (RenderState)this.keyframes.get(meshNumber);				
			}
			else
			if (this.model!=null)
			if (this.model.children!=null)
			if ((meshNumber>=0)&&(this.keyframes.size()==meshNumber)&&(meshNumber<256))
			{
				RenderState n = new RenderState();
				this.keyframes.add(n);
				return n;
			}
		}
		return null;
	}
	
	public ArrayList keyframes;
	
	/** the animation speed, in frames per time unit */
	public float frameStep;
	
	/** our bounding box */
	public BoundingBox boundingBox;
	
	@Override
	public final BoundingBox getBoundingBox() { return boundingBox; }	
	
	/**
	 * scene node copy
	 */
	@Override
	public final SceneNode createClone(SceneNode parent, int oldId, int newId)
	{
		AnimatedSceneNode n = new AnimatedSceneNode();
		this.copyInto(n, parent, oldId, newId);
		// The model is shared by reference, while each RenderState below is copied so a clone's
		// materials can be changed apart from the source.
		n.model = this.model;
		
		for (int u=0; u<this.keyframes.size(); u++)
		{
			RenderState mtl = (RenderState)this.keyframes.get(u);
			RenderState cp = mtl.copy();
			n.keyframes.add(cp);
		}
		
		if (this.boundingBox!=null) n.boundingBox = this.boundingBox.copy();
		
		return n;
	}	
	
	/**
	 * frame cycle callback
	 */
	@Override
	public final void accept(RenderContext renderer)
	{
		renderer.setWorldTransform(this.worldTransform);
		
		SkinnedAnimator animator = null;
		if (this.model instanceof SkinnedAnimator)
			animator = (SkinnedAnimator)this.model;
			
		if (animator!=null)
		{
			SkinnedAnimator skinning = null;
			if (this.model instanceof SkinnedAnimator)
				skinning = (SkinnedAnimator)this.model;
			
			if (skinning!=null)
			{	
				boolean needs_rebuild = skinning.advance(this.currentFrame);
				// The copy is taken before rebuild and computeBoundingBox run, so it holds the box
				// the animator had before this call's recomputation.
				this.boundingBox = skinning.getBoundingBox().copy();
				
				if (needs_rebuild)
				{
					skinning.rebuild();
					skinning.computeBoundingBox();
				}
				
				this.lastFrame = this.currentFrame;
			}
			
			if (animator.joints!=null)
			{
				for (int i=0; i<animator.joints.length; i++)
				{
					MeshPart part = animator.joints[i];				
					
					// Joints beyond the end of keyframes keep the material they already carry.
					if (i<this.keyframes.size())
					{
						RenderState material = (RenderState)this.keyframes.get(i);
						part.material = material;
					}
					
					// A joint with its own transform is drawn under the node transform multiplied
					// by it, and the node transform is restored afterwards so the next joint
					// starts from it.
					if (part.transform!=null)
						renderer.setWorldTransform(this.worldTransform.multiply(part.transform));
					
					part.setDirty(true, false);
					renderer.setMaterial(part.material);
					renderer.drawMesh(part);
					
					if (part.transform!=null)
						renderer.setWorldTransform(this.worldTransform);
				}
			}
		}
	}
	
	@Override
	public final void render(SceneManager mgr)
	{
		if (this.visible)
		{
			boolean blending = false;
			
			if (this.keyframes!=null)
			for (int u=0; u<this.keyframes.size(); u++)
			{
				RenderState tm = (RenderState)this.keyframes.get(u);
				if (tm.isTransparent())
				{
					blending = true;
					break;
				}
			}
			
			// Any transparent material sends the whole node to layer 5 instead of layer 0.
			if (blending)
				mgr.addToLayer(this, 5);
			else
				mgr.addToLayer(this, 0);
			
			super.render(mgr);
		}		
	}
	
	/**
	 * sets a new animation range, given in frame indices which are clamped to the model's frames
	 * 
	 * @param startFrame the start frame
	 * @param endFrame the end frame
	 * @return true if there is a model
	 */	
	public final boolean setRange(int startFrame, int endFrame)
	{
		if (this.model!=null)
		{
			boolean hasChanged = false;
			// With a 10-frame model, setRange(8, 3) swaps the order into startFrame 3 and endFrame
			// 8, while setRange(5, 40) gives 5 and 9.
			int maxFrameIndex = this.model.getFrameCount()-1;
			
			int oldStart = this.startFrame;
			int oldEnd = this.endFrame;
			
			if (endFrame<startFrame)
			{
				this.startFrame = FloatUtils.clampInt(endFrame, 0, maxFrameIndex);
				this.endFrame = FloatUtils.clampInt(startFrame, this.startFrame, maxFrameIndex);
			}
			else
			{
				this.startFrame = FloatUtils.clampInt(startFrame, 0, maxFrameIndex);
				this.endFrame = FloatUtils.clampInt(endFrame, this.startFrame, maxFrameIndex);			
			}
						
			if (oldStart!=this.startFrame)
				hasChanged = true;
			if (oldEnd!=this.endFrame)
				hasChanged = true;
			
			if (hasChanged)
			{
				// currentFrame always lands on startFrame here, so the subtracted offset is zero
				// and startTick becomes the current time.
				this.currentFrame = FloatUtils.clamp((float)this.startFrame, (float)this.startFrame, (float)this.endFrame);
				
				int startTick = Clock.getTime();
				startTick = startTick - (int)(Math.floor((this.currentFrame-this.startFrame)/this.frameStep));
				this.startTick = startTick;
			}
			// True is returned whenever a model exists, even if the range did not change.
			return true;
		}
		return false;
	}
	
	@Override
	public final boolean animate(SceneManager renderContext, int timeStamp)
	{
		boolean updateLocked = false;
		boolean updated = false;
		
		int ticks = Clock.currentMillis();
			
		// With vsync enabled, updates within 100 ms of the last applied one are skipped and
		// currentFrame keeps its value; the first call, with lastTick 0, always updates.
		if ((Settings.vsyncEnabled) && (this.lastTick != 0) && (ticks - this.lastTick) <= 100)
			updateLocked = true;
		
		if (!updateLocked)
		{			
			if (this.blendSpeed!=0)
			{
				// blendOffset grows with elapsed time, and once it passes 1 both blend values
				// return to zero.
				this.blendOffset = ((float)(timeStamp-this.startTick))*this.blendSpeed;
				
				if (this.blendOffset>1)
				{
					this.blendSpeed = 0.0f;
					this.blendOffset = 0.0f;
				}
			}			
			
			float newCurrentFame = this.startFrame;
			if (this.startFrame==this.endFrame)
			{
				newCurrentFame = this.startFrame; //only one image to display
			}
			else if (this.frameStep==0)
			{
				newCurrentFame = this.startFrame; //only one image to display
			}
			else if (this.pingPong) 
			{
				//virtual ping pong frames
				int frameRange = (int)Math.abs((this.endFrame-this.startFrame)/this.frameStep);
				
				// Example: startFrame 0, endFrame 10 and frameStep 0.25 give frameRange 40; 50
				// ticks after startTick, 50 % 40 = 10 and the frame is 2.5, so the frame restarts
				// from startFrame every 40 ticks.
				if (this.frameStep>0.0)
					newCurrentFame = this.startFrame+((timeStamp-this.startTick)%frameRange)*this.frameStep;
				else
					newCurrentFame = this.endFrame-((timeStamp-this.startTick)%frameRange)*-this.frameStep;
			}
			else //normal animation mode - duration depends on frameStep
			{
				if (this.frameStep>0.0f)
				{				
					// Example: startFrame 0, endFrame 10 and frameStep 0.25 give frame 5 after 20
					// ticks, and from 40 ticks on the frame holds at 10.
					newCurrentFame = this.startFrame+(timeStamp-this.startTick)*this.frameStep;
					if (newCurrentFame>this.endFrame)
						newCurrentFame = this.endFrame;
				}
				else 
				{
					// A negative step runs from endFrame down toward startFrame and holds there.
					newCurrentFame = this.endFrame-(timeStamp-this.startTick)*-this.frameStep;
					if (newCurrentFame<this.startFrame)
						newCurrentFame = this.startFrame;
				}			
			}
			
			// The update counts only when the frame value actually changed.
			if (this.currentFrame!=newCurrentFame) updated=true;
			this.currentFrame=newCurrentFame;
			this.lastTick = ticks;
		}
		
		// The base animate runs even when the update was skipped, and its result is combined with
		// this node's.
		updated = super.animate(renderContext, timeStamp) || updated;
		
		return updated;
	}
	
	/** Returns the number of materials */
	@Override
	public final int getMaterialCount()
	{
		if (this.keyframes!=null)
			return this.keyframes.size();
		return 0;
	}
	
}
