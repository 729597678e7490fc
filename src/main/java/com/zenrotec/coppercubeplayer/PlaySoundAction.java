/*
 * Action that plays an embedded sound through the EmbeddedFileStore given at construction; copies
 * share that store and sound, get their own position vector, and remap soundId like a node id.
 */
package com.zenrotec.coppercubeplayer;

public final class PlaySoundAction extends SceneAttachment
{
  public int soundId;
  public boolean positional;
  public Vector3 position;
  public float minDistance;
  public float maxDistance;
  public boolean looping;
  public float volume;
  public boolean stopOnEnd;
  public EmbeddedFile sound;
  public EmbeddedFileStore soundManager;
  
  public PlaySoundAction(EmbeddedFileStore soundManager)
  {
    this.soundManager = soundManager;
  }
  
  @Override
  public final SceneAttachment copyWithRemappedIds(int oldTarget, int newTarget)
  {
    PlaySoundAction result = new PlaySoundAction(this.soundManager);
    result.soundId = this.soundId;
    result.positional = this.positional;
    result.position = (this.position!=null) ? this.position.copy() : null;
    result.minDistance = this.minDistance;
    result.maxDistance = this.maxDistance;
    result.looping = this.looping;
    result.volume = this.volume;
    result.stopOnEnd = this.stopOnEnd;
    result.sound = this.sound;

    if (result.soundId == oldTarget)
      result.soundId = newTarget;
    
    return result;
  }
  
  
  @Override
  public final void attach(SceneNode owner, SceneManager scene)
  {
    // The owner node may be null here; only scene and sound are required.
    if (scene == null)
      return;

    if (sound == null)
      return;
    
    try
    {
      // Only sound, looping and volume reach playSound, which returns null without playing when
      // the sound is unloaded; the returned instance is not kept, and any exception is printed.
      soundManager.playSound(sound, looping, volume);
    }
    catch (Exception e)
    {
      System.out.println("could not play sound" + e);
    }
  }  
}
