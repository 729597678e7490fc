/*
 * An attachment that, when attached to a node, sets or adds to the rotation of that node or of the
 * node whose id is targetId. It either assigns the rotation at once or hands it to a
 * RotationAnimator to blend over blendTime.
 */
package com.zenrotec.coppercubeplayer;

public final class ValueAnimator extends SceneAttachment {
	   public int mode;
	   public int targetId;
	   public boolean useSelf;
	   public Vector3 value;
	   public boolean animated = false;
	   public int blendTime = 0;

	   /**
	    * The copy gets its own value vector, and targetId moves to newId only when it equals
	    * oldId.
	    */
	   public final SceneAttachment copyWithRemappedIds(int oldId, int newId) {
	      ValueAnimator valueAnimator = new ValueAnimator();
	      valueAnimator.mode = this.mode;
	      valueAnimator.targetId = this.targetId;
	      valueAnimator.useSelf = this.useSelf;
	      valueAnimator.value = this.value != null?this.value.copy():null;
	      valueAnimator.animated = this.animated;
	      valueAnimator.blendTime = this.blendTime;
	      if (valueAnimator.targetId == oldId) {
	         valueAnimator.targetId = newId;
	      }

	      return valueAnimator;
	   }

	   /**
	    * With useSelf the node itself is the target; otherwise a targetId of -1 means no target.
	    * Nothing happens without a node or a manager.
	    */
	   public final void attach(SceneNode node, SceneManager sceneManager) {
	      Vector3 newRotation = null;
	      if (node != null && sceneManager != null) {
	         SceneNode target = node;
	         if (!this.useSelf) {
	            if (this.targetId != -1) {
	               target = sceneManager.getNodeById(this.targetId);
	            } else {
	               target = null;
	            }
	         }

	         if (target != null) {
	            // Mode 0 sets value as the rotation and mode 1 adds it, so (0, 90, 0) plus (0, 45,
	            // 0) gives (0, 135, 0); other modes change nothing.
	            switch(this.mode) {
	            case 0:
	               newRotation = this.value.copy();
	               break;
	            case 1:
	               newRotation = target.rotation.add(this.value);
	               break;
	            default:
	               break;
	            }

	            if (newRotation != null) {
	               // In animated mode the rotation is not set directly. A RotationAnimator is
	               // attached that takes the new and current rotation over blendTime.
	               if (!this.animated) {
	                  target.rotation = newRotation;
	               } else {
	                  RotationAnimator rotationAnimator = new RotationAnimator();
	                  rotationAnimator.start(newRotation, target.rotation, this.blendTime);
	                  target.addComponent(rotationAnimator);
	               }
	            }
	         }
	      }

	   }
	}
