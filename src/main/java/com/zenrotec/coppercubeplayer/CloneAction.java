/*
 * Action that clones a node, chosen as the owner itself or by id, adds the clone under the
 * original's parent, then runs its child actions on the clone.
 */
package com.zenrotec.coppercubeplayer;

public final class CloneAction extends SceneAttachment
{
  public int targetId;
  public boolean useSelf;
  public ActionList children;

  @Override
  public final SceneAttachment copyWithRemappedIds(int oldTarget, int newTarget)
  {
    CloneAction result = new CloneAction();
    result.targetId = this.targetId;
    result.useSelf = this.useSelf;
    result.children = (this.children!=null) ? this.children.copyWithRemappedIds(oldTarget, newTarget) : null;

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

    int oldId = target.id;
      
    // find free id
    
    int newId = -1;
    // Random ids fall in 10 to 10009; up to 1000 draws are tried and the first id that no node
    // uses is taken.
    for (int i=0; i<1000; ++i)
    {
      int id = 10+(int)(Math.random() * 10000);
      if (scene.getNodeById(id) == null)
      {
        newId = id;
        break;
      }
    }
    
    // createClone receives the source id and the chosen id; the returned node's id is then set to
    // newId explicitly.
    SceneNode tn = target.createClone(target.parent, oldId, newId);
    if (tn == null)
      return;
    
    tn.id = newId;
    target.parent.addChild(tn);
    

    if (children != null && tn != null)
    {
      children.applyTo(tn);
    }
  }
  
}
