/*
 * Holds a name, an id and visibility, builds its own root node with id -1 and a SceneManager over
 * it, links the root back to that manager, and starts with visible false.
 */
package com.zenrotec.coppercubeplayer;

public class SceneObject {
	   public int id;
	   public String name;
	   public SceneNode rootNode;
	   public SceneManager renderContext;
	   public Behavior collisionWorld;
	   public boolean visible;

	   public SceneObject() {
	      this.name = "";
	      this.rootNode = new SceneNode();
	      this.rootNode.id = -1;
	      this.renderContext = new SceneManager(this.rootNode);
	      this.rootNode.renderContext = this.renderContext;
	      this.visible = false;
	   }

}
