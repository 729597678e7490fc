/*
 * On attach, resolves a target node, computes a new position for it from sourceMode and offset,
 * then either sets the translation at once or hands the move to a PathMover component.
 * copyWithRemappedIds duplicates these settings for a clone, rewriting any node id that equals the
 * old id.
 */
package com.zenrotec.coppercubeplayer;

public final class ValueSetter extends SceneAttachment {

	     public int sourceMode;
		 /**
		  * -1 means no node, and then attach moves nothing unless useSourceNode is set, which
		  * takes precedence.
		  */
		 public int sourceNodeIndex;
	     /**
	      * Read only in mode 2, where useOtherNode takes precedence over it.
	      */
	     public int otherNodeIndex;
	     public boolean useSourceNode;
	     public boolean useOtherNode;
	     public Vector3 offset;
	     public Vector3 range;
	     public boolean animated;
	     public int duration;
	     
	     /**
	      * Other fields keep Java defaults, so offset and range stay null until set. Modes 0, 3
	      * and 4 dereference offset directly, and mode 4 also dereferences range.
	      */
	     public ValueSetter() {
	    	 animated = false;
	    	 duration = 0;
		}

	    public final SceneAttachment copyWithRemappedIds(int oldId, int newId){
	    	ValueSetter action = new ValueSetter();
	    	 action.sourceMode = this.sourceMode;
	    	 action.sourceNodeIndex = this.sourceNodeIndex;
	    	 action.otherNodeIndex = this.otherNodeIndex;
	    	 action.useSourceNode = this.useSourceNode;
	    	 action.useOtherNode = this.useOtherNode;
	    	 action.offset = this.offset != null ? this.offset.copy() : null;
	    	 action.range = this.range != null ? this.range.copy() : null;
	    	 action.animated = this.animated;
	    	 action.duration = this.duration;
	    	 // Each id is checked on its own: with oldId 5 and newId 9, a sourceNodeIndex of 5
	    	 // becomes 9 while an otherNodeIndex of 3 stays 3.
	    	 if (action.sourceNodeIndex == oldId) {
	    	 action.sourceNodeIndex = newId;
	    	 }

	    	 if (action.otherNodeIndex == oldId) {
	    	 action.otherNodeIndex = newId;
	    	 }
	    	 return action;
	    	 }
	    
	    public final void attach(SceneNode node, SceneManager parentContext ){
			 if (node != null && parentContext != null) {
				 SceneNode target ;
				 SceneNode otherNode = null;
				 Vector3 newPosition = null;
				 
				 if (this.useSourceNode) {
					 target  = node;
				 }
				 else if(this.sourceNodeIndex != -1){
					 target = parentContext.getNodeById(sourceNodeIndex);
				 }
				 else {
					 target = null;
				 }
				 if (target != null) {
					 // Modes: 0 absolute offset, 1 relative to the target, 2 relative to another
					 // node, 3 along the facing direction, 4 random in a box, 5 relative to the
					 // last hit position. Other values leave newPosition null, so nothing moves.
					 switch(this.sourceMode){
					 case 0:
						 newPosition = this.offset.copy();
						 break;
					 case 1:
						 newPosition = target.translation.add(offset);
						 break;
					 case 2:
						 if (!this.useOtherNode) {
							 if (this.otherNodeIndex != -1) {
							 otherNode = parentContext.getNodeById(this.otherNodeIndex);
							 }
					         }
						 else {
							 otherNode = node;
						    }
					     // If no other node resolves, newPosition stays null and the target keeps
					     // its place.
					     if (otherNode != null) {
					     newPosition = otherNode.translation.add(this.offset);
					       }
						 break;
					 case 3:	
						 {
							 // Moves along the node's facing direction by the offset's length.
							 float length = this.offset.length();
					         Matrix4 matrix4 = target.worldTransform;
					         // The direction starts as local +X turned by the world transform; a
					         // camera uses target minus its translation instead.
					         Vector3 dir = new Vector3(1.0f, 0.0f, 0.0f);
					         matrix4.rotateVector(dir);
					         Camera camera;
					         if (target instanceof Camera) {
						     camera = (Camera) target;
					         } 
					         else {
						     camera = null;
					         }
					        if (camera != null) {
					        dir = camera.getTarget().subtract(camera.translation);
					        }
					        // normalizeTo keeps the offset's length, so an offset of (3,4,0) moves
					        // the node 5 units along that direction.
					        dir.normalizeTo(length);
					        newPosition = target.translation.add(dir);
					        break;
					        }
					 case 4:
						 {
							 // Random position inside the box spanned by offset and range.
							 BoundingBox boundingBox = new BoundingBox();
						     // Seeding with one point and extending by the other lets offset and
						     // range be given in either order. Offset (0,0,0) and range (10,-2,4)
						     // give x in [0,10), y in [-2,0) and z in [0,4), since Math.random
						     // never returns 1.
						     boundingBox.resetToPoint(this.offset);
						     boundingBox.extendPoint(this.range);
					        newPosition = new Vector3();
					        newPosition.x = boundingBox.minEdge.x + (float) (Math.random() * (boundingBox.maxEdge.x - boundingBox.minEdge.x));
					        newPosition.y = boundingBox.minEdge.y + (float) (Math.random() * (boundingBox.maxEdge.y - boundingBox.minEdge.y));
					        float minZ = boundingBox.minEdge.z;
					        newPosition.z = (float) (Math.random() * (boundingBox.maxEdge.z - boundingBox.minEdge.z)) + minZ;
					        break;
						 }
					 case 5:
						 newPosition = parentContext.lastHitPosition.add(this.offset);
						 break;
						 default:
							 break;
					 }

						 if (newPosition != null) {
							 // When not animated or when duration <= 0, the node jumps. Otherwise
							 // a PathMover runs for duration ms from the current translation.
							 if (!this.animated || this.duration <= 0) {
								 target.translation = newPosition;
							 }
							 else {
								 // The mover starts from a copy of the current translation, has
								 // removeBehaviourOnEnd set, and prepare is called before the
								 // mover joins the node's components.
								 PathMover pathMover = new PathMover();
							     pathMover.startPoint = target.translation.copy();
							     pathMover.endPoint = newPosition;
							     pathMover.duration = this.duration;
							     pathMover.removeBehaviourOnEnd = true;
							     pathMover.prepare();
							     target.addComponent(pathMover);
							 }
						 }
				 }
			 }
		}

}
