/*
 * Holds scene actions that share one SceneManager; applyTo runs them in insertion order against a
 * node, and copyWithRemappedIds builds a new list from each action's own copy. The static
 * sharedLoader is the loader that LoadSceneAction calls when it is set.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class ActionList
{
  private SceneManager owner;
  private ArrayList actions = new ArrayList();
  public static SceneVisitor sharedLoader = null;
  
  public ActionList(SceneManager owner)
  {
    this.owner = owner;
  }
  
  /**
   * Matches the exact runtime class, so an instance of a subclass of type is not found; returns
   * the first match or null.
   */
  public SceneAttachment getActionOfType(Class type)
  {
    for (int i=0; i<actions.size(); ++i)
    {
      if (((SceneAttachment)actions.get(i)).getClass() == type)
        return (SceneAttachment)actions.get(i);
    }
    
    return null;
  }
  
  /**
   * Copies every action through copyWithRemappedIds, remapping oldTarget ids to newTarget; the copy
   * keeps the same owner.
   */
  public ActionList copyWithRemappedIds(int oldTarget, int newTarget)
  {
    ActionList result = new ActionList(owner);

    for (int i=0; i<actions.size(); ++i)
    {
      SceneAttachment action = (SceneAttachment) actions.get(i);
      result.addAction(action.copyWithRemappedIds(oldTarget, newTarget));
    }
    
    return result;
  }
  
  public void addAction(SceneAttachment action)
  {
    if (action == null)
      return;
    
    actions.add(action);
  }
  
  public void applyTo(SceneNode node)
  {
    for (int i=0; i<actions.size(); ++i)
    {
      ((SceneAttachment)actions.get(i)).attach(node, owner);
    }
  }
}
