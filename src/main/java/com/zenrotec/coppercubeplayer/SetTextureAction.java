/*
 * Action that assigns a texture to a node, picked as the owner or by targetId; text elements get
 * it as their image, other nodes on their materials.
 */
package com.zenrotec.coppercubeplayer;

public final class SetTextureAction extends SceneAttachment
{
  public int actionType;
  public int targetId;
  public boolean useSelf;
  public Texture texture;
  public int layer;
    
  @Override
  public final SceneAttachment copyWithRemappedIds(int oldTarget, int newTarget)
  {
    SetTextureAction result = new SetTextureAction();
    result.actionType = this.actionType;
    result.targetId = this.targetId;
    result.useSelf = this.useSelf;
    // The copy shares the same Texture object rather than a new one.
    result.texture = this.texture;
    result.layer = this.layer;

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
    
    // For a TextElement only image changes, and actionType and layer are ignored.
    if (target instanceof TextElement)
    {
      TextElement textElement = (TextElement) target;
      textElement.image = this.texture;    
      return;
    }
    
      
    int numLayers = target.getMaterialCount();
    // actionType 0 sets every material up to the count from getMaterialCount(); 1 sets only the
    // material at layer, if it exists. Other values change nothing.
    if (actionType == 0)
    {
      for (int i=0; i<numLayers; ++i)
      {
        RenderState mat = target.getMaterial(i);
        mat.texture = this.texture;
      }
    }
    else if (actionType == 1)
    {      
      // Example: with layer 2 only material 2 changes; if getMaterial returns null for that layer,
      // no material changes.
      RenderState mat = target.getMaterial(layer);
      if (mat != null)
      {
        mat.texture = this.texture;
      }
    }
    
  }
  
}
