/*
 * A SceneGroup drawn around the active camera. It keeps its own rotation and scale but takes the
 * camera's position, and scales by the midpoint of the near and far planes, so near 1 and far 1000
 * give 500.5. It always queues in layer 0.
 */
package com.zenrotec.coppercubeplayer;

public final class ScreenSpaceGroup extends SceneGroup {

   public final SceneNode createClone(SceneNode parent, int oldId, int newId) {
      ScreenSpaceGroup group = new ScreenSpaceGroup();
      this.copyInto(group, parent, oldId, newId);
      // Shared, so changes to the model's parts show in both groups; looping is not carried over.
      group.nodes = this.nodes;
      group.enabled = this.enabled;
      if (this.boundingBox != null) {
         group.boundingBox = this.boundingBox.copy();
      }

      return group;
   }

   public final void accept(RenderContext renderContext) {
      Camera camera = this.renderContext.getCamera();
      if (camera != null && this.nodes != null) {
         Matrix4 transform = new Matrix4(false);
         this.worldTransform.copyTo(transform);
         transform.setTranslation(camera.worldTransform.getTranslation());
         float nearPlane = camera.getNearPlane();
         float scale = (camera.getFarPlane() + nearPlane) * 0.5F;
         Matrix4 scaleMatrix = new Matrix4();
         scaleMatrix.setScale(new Vector3(scale, scale, scale));
         renderContext.setWorldTransform(transform.multiply(scaleMatrix));
         renderContext.draw(this.nodes);
      }

   }

   public final void render(SceneManager sceneManager) {
      if (this.visible) {
         sceneManager.addToLayer(this, 0);
         super.render(sceneManager);
      }

   }
}
