/*
 * Cycles textures on a node's materials over time. update derives a frame index from the time
 * since start and frameDuration, then assigns that texture to every material or to one by index.
 * duplicate copies the settings and shares the frame list but not the start time; reset sets the
 * start time from the clock. Until reset runs, the scene manager's timestamp serves as the start.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class MaterialCycler extends InputBehaviour
{
	public ArrayList frames; // textures to cycle through
	public boolean loop;
	public int frameDuration;
	public int mode; // 0 - all materials; 1 - specific
	public int targetIndex; // the material to target when "specific"
	/**
	 * Zero means reset has not run, so the start is taken from the scene manager each update.
	 */
	private int startTime = 0;

	@Override
	public final InputBehaviour duplicate(SceneManager context, int time, int flags)
	{
		MaterialCycler clone = new MaterialCycler();
		clone.frames = this.frames;
		clone.loop = this.loop;
		clone.frameDuration = this.frameDuration;
		clone.mode = this.mode;
		clone.targetIndex = this.targetIndex;
		return clone;
	}

	@Override
	public final void reset()
	{
		// start clock at our reference point
		startTime = Clock.getTime();
	}

	@Override
	public final boolean update(SceneNode node, int time)
	{
		if (node == null)
		{
			return false;
		}

		boolean changed = false;

		if (frames != null && frames.size() > 0)
		{
			int start = startTime;
			if (start == 0)
			{
				start = node.renderContext.getTimeStamp();
			}
			int timeSinceStart = time - start;
			// End of one pass; e.g. 4 frames of 100 ms from 1000 end at 1400. At 1250 the frame is
			// 2; at 1450 it holds frame 3 without loop, and loops back to frame 0 with loop.
			int finishTime = start + frameDuration*frames.size();
			int desiredFrame;
			if (loop || time < finishTime)
			{
				// A frameDuration of zero or less shows frame 0 instead of dividing by zero.
				if (frameDuration > 0)
				{
					desiredFrame = (timeSinceStart/frameDuration) % frames.size();
				}
				else
				{
					desiredFrame = 0;
				}
			}
			else
			{
				desiredFrame = frames.size()-1;
			}
			if (desiredFrame < frames.size())
			{
				if (mode != 1)
				{
					// The material count here is taken from getMaterialCount.
					int numMaterials = node.getMaterialCount();

					for (int i = 0; i < numMaterials; i++)
					{
						RenderState material = node.getMaterial(i);
						if (material != null)
						{
							// Textures are compared by reference, so changed is true only when a
							// texture is actually replaced.
							if (material.texture != frames.get(desiredFrame))
							{
								material.texture = (Texture)frames.get(desiredFrame);
								changed = true;
							}
						}
					}
				}
				else
				{
					// An index outside the node's materials is ignored and nothing changes.
					if (targetIndex >= 0 && targetIndex < node.getMaterialCount())
					{
						RenderState material = node.getMaterial(targetIndex);
						if (material != null)
						{
							if (material.texture != frames.get(desiredFrame))
							{
								material.texture = (Texture)frames.get(desiredFrame);
								changed = true;
							}
						}
					}
				}
			}
		}

		return changed;
	}
}
