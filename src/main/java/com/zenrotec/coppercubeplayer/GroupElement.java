/*
 * Fans the execute and process calls out to a list of child behaviors in the order addChild
 * registered them. The same box, transformation and triangle list pass through unchanged, so every
 * child appends to one shared result. The group's own scene node is set through setNode and used
 * only to filter children.
 */
package com.zenrotec.coppercubeplayer;

import java.util.ArrayList;

public final class GroupElement extends Behavior {
        // Members
        private ArrayList children;
        private SceneNode node;

        // Constructor
        public GroupElement() {
                this.children = new ArrayList();
        }
       
        // Member methods
        @Override
        public final void execute(BoundingBox box, Matrix4 transformation, ArrayList triangles, boolean compareCollision) {
		         SceneNode parent = this.node;
		         Behavior child;
		         for (int i = 0; i < this.children.size(); i++) {
		                 child = (Behavior)this.children.get(i);
		
		                 // With no node set, every child runs; once setNode has run, any child
		                 // whose getNode() is that same node is skipped.
		                 if (parent == null || child.getNode() != parent)
		                       child.execute(box, transformation, triangles, compareCollision);
		         }
        }

        
        @Override
        public final void process(Matrix4 transformation, ArrayList triangles)  {
                SceneNode parent = this.node;
                Behavior child;
                for (int i = 0; i < this.children.size(); i++) {
                        child = (Behavior)this.children.get(i);
                        if (parent == null || child.getNode() != parent)
                                child.process(transformation, triangles);
                }
        }

        @Override
        public final void setNode(SceneNode node) {
                this.node = node;
        }

        public final void addChild(Behavior child) {
                this.children.add(child);
        }
}
