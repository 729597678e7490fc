/*
 * A scene node that draws a MeshModel using the node's world transform, where each part of the
 * model carries a material. Materials are looked up by part index, and a clone gets its own copies
 * of the model and the bounding box.
 */
package com.zenrotec.coppercubeplayer;

public class SceneGroup extends SceneNode {

   public MeshModel nodes;

   public BoundingBox boundingBox;

   public boolean enabled;

   public boolean looping = false;

   /**
    * Returns null when there is no model or the index is outside 0 to parts.size() - 1.
    */
   public final RenderState getMaterial(int sceneId) {
      return nodes != null && sceneId >= 0 && sceneId < nodes.parts.size() ? ((MeshPart)nodes.parts.get(sceneId)).material : null;
   }

   public SceneNode createClone(SceneNode parent, int oldId, int newId) {
      SceneGroup group = new SceneGroup();
      this.copyInto(group, parent, oldId, newId);
      if (this.nodes != null) {
         // Uses copy() here, whereas the clone in ScreenSpaceGroup shares the model object.
         group.nodes = this.nodes.copy();
      }

      group.enabled = this.enabled;
      group.looping = this.looping;
      if (this.boundingBox != null) {
         group.boundingBox = this.boundingBox.copy();
      }

      return group;
   }

   /**
    * Sets this node's world transform, then draws the whole model in one call.
    */
   public void accept(RenderContext renderContext) {
      renderContext.setWorldTransform(this.worldTransform);
      renderContext.draw(this.nodes);
   }

   /**
    * Queues the group in layer 5 if any part has a transparent material, otherwise in layer 0. The
    * scan stops at the first match. Children are only queued while this node is visible.
    */
   public void render(SceneManager sceneManager) {
      if (this.visible) {
         boolean hasCustomMaterial = false;
         if (this.nodes != null) {
            for (int i = 0; i < this.nodes.parts.size(); ++i) {
               if (((MeshPart)this.nodes.parts.get(i)).material.isTransparent()) {
                  hasCustomMaterial = true;
                  break;
               }
            }
         }

         if (hasCustomMaterial) {
            sceneManager.addToLayer(this, 5);
         } else {
            sceneManager.addToLayer(this, 0);
         }

         super.render(sceneManager);
      }
   }

   public final BoundingBox getBoundingBox() {
      return this.boundingBox;
   }

   public final int getMaterialCount() {
      // 0 without a model, in line with getMaterial returning null for any index.
      return this.nodes != null ? this.nodes.parts.size() : 0;
   }
}
