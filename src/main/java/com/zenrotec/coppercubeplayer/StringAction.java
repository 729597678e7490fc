/*
 * Action carrying a text string; copies keep the text unchanged since no node id is stored, and
 * attach alters no node or scene.
 */
package com.zenrotec.coppercubeplayer;

public final class StringAction extends SceneAttachment
{
  public String text;
  
  @Override
  public final SceneAttachment copyWithRemappedIds(int oldTarget, int newTarget)
  {
    StringAction result = new StringAction();
    result.text = this.text;

    return result;
  }
  
  @Override
  public final void attach(SceneNode owner, SceneManager scene)
  {
    if (text != null)
    {
      String value = text;
    }
  }
  
}
