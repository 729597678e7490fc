/*
 * Scale action as it is copied for clones and then run on a node. copyWithRemappedIds makes an
 * independent copy whose target id is switched when it named the cloned node. attach picks the
 * target (its own node, a node by id, or none) and either sets the scale or adds to it.
 */
package com.zenrotec.coppercubeplayer;

/**
 * Action that sets a node's scale: mode 0 sets value as the scale, mode 1 adds it to the current
 * scale.
 */
public final class VectorAction extends SceneAttachment {
	   public int mode;
	   public int targetId;
	   public boolean useSelf;
	   public Vector3 value;

	   public final SceneAttachment copyWithRemappedIds(int oldId, int newId) {
	      VectorAction vectorAction = new VectorAction();
	      vectorAction.mode = this.mode;
	      vectorAction.targetId = this.targetId;
	      vectorAction.useSelf = this.useSelf;
	      // The value vector is copied so that the clone's action never shares it with the
	      // original.
	      vectorAction.value = this.value != null?this.value.copy():null;
	      // Only a target equal to oldId changes; for example, cloning node 2 as node 7 turns
	      // target 2 into 7 and leaves target 3 alone.
	      if (vectorAction.targetId == oldId) {
	         vectorAction.targetId = newId;
	      }

	      return vectorAction;
	   }

	   public final void attach(SceneNode node, SceneManager sceneManager) {
	      if (node != null && sceneManager != null) {
	         SceneNode targetNode = node;
	         // Without useSelf, a targetId of -1 means there is no target and nothing happens.
	         if (!this.useSelf) {
	            if (this.targetId != -1) {
	               targetNode = sceneManager.getNodeById(this.targetId);
	            } else {
	               targetNode = null;
	            }
	         }

	         if (targetNode != null) {
	            switch(this.mode) {
	            case 0:
	               // Copied so that later edits to the node's scale do not change this action's
	               // stored value.
	               targetNode.scale = this.value.copy();
	               break;
	            case 1:
	               // Adds component by component: scale (1,1,1) plus value (1,2,2) gives (2,3,3),
	               // as scaleActionSetsAndAdds checks.
	               targetNode.scale = targetNode.scale.add(this.value);
	               break;
	            default:
	               break;
	            }
	         }
	      }
	   }
	}
