/*
 * A node holding control points that pointAt turns into a smooth curve in world space; it draws
 * nothing and reports no change from animate. The tangent at each point is the vector from the
 * previous point to the next one times tension, and looping decides whether indices wrap around or
 * clamp at the ends.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class SplinePath extends SceneNode {


    public BoundingBox boundingBox;
    public float tension;
    public boolean looping;
    public ArrayList points = new ArrayList();


    /**
     * Looping wraps by one lap only, so with 4 points -1 gives 3 and 5 gives 1; otherwise indices
     * clamp to 0 and max - 1.
     */
    private int wrapIndex(int val, int max) {
      return this.looping?(val < 0?val + max:(val >= max?val - max:val)):(val < 0?0:(val >= max?max - 1:val));
   }

    public final SceneNode createClone(SceneNode parent, int oldId, int newId) {
      SplinePath splinePath = new SplinePath();
      this.copyInto(splinePath, parent, oldId, newId);
      if (this.boundingBox != null) {
         splinePath.boundingBox = this.boundingBox.copy();
      }

      splinePath.tension = this.tension;
      splinePath.looping = this.looping;
      // Shallow list copy: both paths hold the same point objects.
      splinePath.points = (ArrayList)this.points.clone();
      return splinePath;
   }

    /**
     * Looping maps 0 to 1 over all size segments, including the closing one; otherwise over size -
     * 1 segments. With 5 open points, 0.5 gives position 2 and frac 0, so exactly point 2. With 0
     * or 1 points the fresh Vector3 is returned as is.
     */
    public final Vector3 pointAt(float val) {
       int size = this.points.size();
       float position;
       if(this.looping) {
          position = size * val;
       } else {
          position = FloatUtils.clamp(val, 0.0F, 1.0F) * (size - 1);
       }

       Vector3 result = new Vector3();
       if(size != 0 && size != 1) {
          // Hermite interpolation between the two middle control points
          float frac = position - (float)Math.floor(position);
          int index = (int)Math.floor(position) % size;
          Vector3 p0 = (Vector3)this.points.get(this.wrapIndex(index - 1, size));
          Vector3 p1 = (Vector3)this.points.get(this.wrapIndex(index + 0, size));
          Vector3 p2 = (Vector3)this.points.get(this.wrapIndex(index + 1, size));
          Vector3 p3 = (Vector3)this.points.get(this.wrapIndex(index + 2, size));
          Vector3 tangent1 = p2.subtract(p0);
          tangent1.scaleInPlace(this.tension);
          Vector3 tangent2 = p3.subtract(p1);
          tangent2.scaleInPlace(this.tension);
          // At frac 0 these weights give p1 and at frac 1 they give p2.
          result = p1.scale(2.0F * frac * frac * frac - 3.0F * frac * frac + 1.0F);
          result.addInPlace(p2.scale(-2.0F * frac * frac * frac + 3.0F * frac * frac));
          result.addInPlace(tangent1.scale(frac * frac * frac - 2.0F * frac * frac + frac));
          result.addInPlace(tangent2.scale(frac * frac * frac - frac * frac));
          if(this.worldTransform != null) {
             this.updateWorldTransform();
          }

          this.worldTransform.transformPointInPlace(result);
       }
       return result;
    }

    public final void accept(RenderContext renderContext) {
    }

    public final void render(SceneManager sceneManager) {
    }

    public final boolean animate(SceneManager sceneManager, int time) {
       super.animate(sceneManager, time);
       return false;
    }

    public final BoundingBox getBoundingBox() {
       return this.boundingBox;
    }
}
