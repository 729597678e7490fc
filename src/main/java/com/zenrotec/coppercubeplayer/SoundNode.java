package com.zenrotec.coppercubeplayer;

public final class SoundNode extends SceneNode
{
	public SoundNode(EmbeddedFileStore soundManager)
	{
		super();
		this.soundManager = soundManager;
	}
	
	public EmbeddedFileStore soundManager;
	
	/** the sound file within the CCB (if there is any) */
	public EmbeddedFile sound;
	
	/** the runtime audio input reference */
	private SoundInstance playingSound;
	
	/** the range where the sound is in max volume */	
	public float minDistance;
	/** the range where the volume falloff ends */	
	public float maxDistance;
	
	/** 1=interval, 2=loop, 3=play once */
	public int playMode;
	/** the sound loops ? */
	public boolean loop;
	/** upper bound of the interval between two plays */
	public int maxInterval;
	/** lower bound of the interval between two plays */
	public int minInterval;
	/** the master volume (affects effective volume along with minDistance and maxDistance params) */
	public float volume;
	/** when set, the volume is not updated by distance */
	public boolean ignoreDistance;
	
	/** our bounding box */
	public BoundingBox boundingBox;
	
	@Override
	public final BoundingBox getBoundingBox() { return boundingBox; }
	
	private float currentVolume = 1.0f;
	private boolean soundStarted = false;
	private int nextPlayTime = 0;	
	private int playCount = 0;
	
	/**
	 * Beyond minDistance the volume falls off as volume * minDistance / (distance - minDistance),
	 * capped at 1. Example: minDistance 2, maxDistance 10 and distance 6 give 1 * 2/4 = 0.5.
	 * Inside minDistance the master volume is used unchanged.
	 */
	private void updateVolume(SoundInstance sound, Vector3 worldPos, SceneManager renderContext)
	{
		float theVolume = this.volume;
		
		if (renderContext!=null)
		if (sound!=null)
		{
			Camera camera = renderContext.getCamera();
			if (camera!=null)
			{
				Vector3 v1 = camera.worldTransform.getTranslation();
				camera.getTarget().subtract(v1).normalize();				
				float v1v2Distance = v1.distance(worldPos);
				
				if (!(v1v2Distance<this.minDistance))
				{					
					v1v2Distance-=this.minDistance; //minDistance reached, decrease the falloff by the minimum distance
					
					float maxRange = this.maxDistance-this.minDistance;
					
					if (maxRange>0)
					{
						// Distances past maxDistance are held there, so the volume never drops
						// below volume * minDistance / (maxDistance - minDistance).
						if (v1v2Distance>maxRange)
							v1v2Distance=maxRange;
					
						float div = this.minDistance;
						// Exactly at minDistance the factor is 10, which the clamp below turns
						// into full volume.
						if (v1v2Distance!=0) div = div/v1v2Distance;
						else div = 10;
						
						float backgroundMuffle = this.currentVolume;
						theVolume = theVolume*div;
						if (theVolume>10) theVolume=10;
					}
					else //the case for minDistance==maxDistance
						theVolume = 10;
				}
				
				//clamp to full volume
				if (theVolume>1) theVolume = 1;
				
				this.soundManager.setInstanceVolume(sound, theVolume);
			}
		}
	}
	
	private void playSound(boolean loop)
	{
		// A new instance starts only when none is held. With ignoreDistance, the initial volume
		// update is skipped.
		if ((this.playingSound==null)&&(this.sound!=null))
		{
			try
			{
				this.soundStarted = false;
				this.playingSound = this.soundManager.playSound(this.sound, loop, 1.0f);
				this.soundStarted = true;
			
				if (!this.ignoreDistance)
				{
					Vector3 position = this.worldTransform.getTranslation();
				
					this.updateVolume(this.playingSound, position, this.renderContext);
				}
			}
			catch (Exception e)
			{
				System.out.println("could not play sound");
			}
		}
	}
	
	/**
	 * scene node copy
	 */
	@Override
	public final SceneNode createClone(SceneNode parent, int oldId, int newId)
	{
		SoundNode n = new SoundNode(this.soundManager);
		this.copyInto(n, parent, oldId, newId);
		if (this.boundingBox!=null) n.boundingBox = this.boundingBox.copy();
		n.sound = this.sound;
		n.minDistance = this.minDistance;
		n.maxDistance = this.maxDistance;
		n.playMode = this.playMode;
		n.loop = this.loop;
		n.maxInterval = this.maxInterval;
		n.minInterval = this.minInterval;
		n.volume = this.volume;
		n.ignoreDistance = this.ignoreDistance;
		return n;
	}
	
	@Override
	public final void accept(RenderContext renderer)
	{
	}
	
	@Override
	public final boolean animate(SceneManager renderContext, int timeStamp)
	{
		super.animate(renderContext, timeStamp);
		
		// Errors during the update are printed and swallowed; animate always returns false.
		try
		{
			
		Vector3 position = this.worldTransform.getTranslation();
		
		if (this.playingSound!=null)
		if (!this.ignoreDistance)
			this.updateVolume(this.playingSound, position, renderContext);
		
		switch (this.playMode)
		{
			case 1: //interval mode
				if ((this.playingSound!=null)&&(this.soundStarted))
				{
					this.playingSound = null;
					// The next play is scheduled at a random time between minInterval and maxInterval
					// after now. Spans below 2 are raised to 2.
					int mplayTime = this.maxInterval-this.minInterval;
					if (mplayTime<2)
						mplayTime = 2;					
					this.nextPlayTime = (int)(Math.random()*mplayTime)+timeStamp+this.minInterval;					
				}
				else
				if ((this.playingSound==null)&&((this.nextPlayTime==0) || (timeStamp>this.nextPlayTime)))
				if (this.sound!=null)
					this.playSound(false);
				break;
			case 2: //loop mode
				// Loop mode restarts whenever no instance is held.
				if (this.playingSound==null)
				if (this.sound!=null)
					this.playSound(true);
				break;
			case 3: //play once mode
				if (!(this.playCount>0))
				if (this.sound!=null)
				{
					this.playSound(this.loop);
					this.playCount++;
				}
				break;
			default:
				break;
		}
		
		} catch (Exception e) { String message = "Error:"+e; System.out.println(message); }
		
		return false;
	}
	
	@Override
	public final void render(SceneManager mgr)
	{
		if (this.visible)
			super.render(mgr);
	}
}
