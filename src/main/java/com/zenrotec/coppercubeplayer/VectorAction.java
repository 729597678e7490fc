package com.zenrotec.coppercubeplayer;

/**
 * Action that sets a node's scale: mode 0 sets value as the scale, mode 1 adds it to the current
 * scale.
 */
public final class VectorAction extends SceneAttachment {
	   public int mode;
	   public int target;
	   public boolean relative;
	   public Vector3 value;

	   public final SceneAttachment copyWithRemappedIds(int oldId, int newId) {
	      VectorAction vectorAction = new VectorAction();
	      vectorAction.mode = this.mode;
	      vectorAction.target = this.target;
	      vectorAction.relative = this.relative;
	      vectorAction.value = this.value != null?this.value.copy():null;
	      if (vectorAction.target == oldId) {
	         vectorAction.target = newId;
	      }

	      return vectorAction;
	   }

	   public final void attach(SceneNode node, SceneManager sceneManager) {
	      if (node != null && sceneManager != null) {
	         SceneNode targetNode = node;
	         // Without relative, a target of -1 means there is no target and nothing happens.
	         if (!this.relative) {
	            if (this.target != -1) {
	               targetNode = sceneManager.getNodeById(this.target);
	            } else {
	               targetNode = null;
	            }
	         }

	         if (targetNode != null) {
	            switch(this.mode) {
	            case 0:
	               targetNode.scale = this.value.copy();
	               break;
	            case 1:
	               targetNode.scale = targetNode.scale.add(this.value);
	               break;
	            default:
	               break;
	            }
	         }
	      }
	   }
	}
