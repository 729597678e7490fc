/*
 * Action that asks a Damageable target to quit when attached; the owner node is ignored, and
 * copies share the same target because no node id is stored.
 */
package com.zenrotec.coppercubeplayer;

public final class CallAction extends SceneAttachment
{
  Damageable target;
  
  public CallAction(Damageable object)
  {
    target = object;
  }
  
  @Override
  public final SceneAttachment copyWithRemappedIds(int oldTarget, int newTarget)
  {
    CallAction result = new CallAction(target);
    return result;
  }
  
  @Override
  public final void attach(SceneNode owner, SceneManager scene)
  {
    if (scene == null)
      return;
    
    if (target == null)
      return;
    
    target.requestQuit();
  }
  
}
