package com.zenrotec.coppercubeplayer;

public final class LoadSceneAction extends SceneAttachment
{
  public String name;
  
  @Override
  public final SceneAttachment copyWithRemappedIds(int oldTarget, int newTarget)
  {
    LoadSceneAction result = new LoadSceneAction();
    result.name = this.name;

    return result;
  }
  
  @Override
  public final void attach(SceneNode owner, SceneManager scene)
  {
    if (owner == null || scene == null)
      return;
    
    // Passes name to the shared loader's reloadScene only when a loader is set.
    if (ActionList.sharedLoader != null)
    {
      ActionList.sharedLoader.reloadScene(name);
    }
  }
  
}
