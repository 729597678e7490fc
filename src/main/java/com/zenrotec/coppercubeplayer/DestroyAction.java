/*
 * Action that schedules removal of a node after delay, picked as the owner when useSelf is set or
 * else by targetId, with -1 meaning no target.
 */
package com.zenrotec.coppercubeplayer;

public final class DestroyAction extends SceneAttachment
{
  public int targetId;
  public boolean useSelf;
  public int delay;
  
  @Override
  public final SceneAttachment copyWithRemappedIds(int oldTarget, int newTarget)
  {
    DestroyAction result = new DestroyAction();
    result.targetId = this.targetId;
    result.useSelf = this.useSelf;
    result.delay = this.delay;

    // A copy made with a node's old and new ids follows that node, because a matching targetId is
    // swapped for newTarget.
    if (result.targetId == oldTarget)
      result.targetId = newTarget;
    
    return result;
  }
 
  @Override
  public final void attach(SceneNode owner, SceneManager scene)
  {
    if (owner == null || scene == null)
      return;
    
    SceneNode target = null;
    if (useSelf)
    {
      target = owner;
    }
    else if (targetId != -1)    
      target = scene.getNodeById(targetId);
    
    if (target == null)
      return;

    scene.scheduleRemoval(target, delay);
  }
  
}
