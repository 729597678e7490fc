/*
 * Action that sets a node's visible flag, picking the owner when useSelf is set or else the node
 * with targetId, where -1 means none.
 */
package com.zenrotec.coppercubeplayer;

public final class SetFlagAction extends SceneAttachment
{
  public int mode;
  public int targetId;
  public boolean useSelf;
  
  @Override
  public final SceneAttachment copyWithRemappedIds(int oldTarget, int newTarget)
  {
    SetFlagAction result = new SetFlagAction();
    result.mode = this.mode;
    result.targetId = this.targetId;
    result.useSelf = this.useSelf;

    if (result.targetId == oldTarget)
      result.targetId = newTarget;
    
    return result;
  }
 
  @Override
  public final void attach(SceneNode owner, SceneManager scene)
  {
    if (owner == null || scene == null)
      return;
    
    SceneNode node = null;
    if (useSelf)
    {
      node = owner;
    }
    else if (targetId != -1)    
      node = scene.getNodeById(targetId);
    
    if (node == null)
      return;

    boolean newMode = true;
    
    // mode 0 hides, 1 shows and 2 flips the current value, so a visible node with mode 2 becomes
    // hidden; any other mode returns without touching the node.
    switch (mode)
    {
      case 0:   // disable
        newMode = false;
        break;
        
      case 1:
        newMode = true;
        break;
        
      case 2: // toggle
        newMode = !node.visible;
        break;
        
      default:
        return;
    }
    
    node.visible = newMode;
  }
  
}
