package com.zenrotec.coppercubeplayer;

/**
 * Switches to a camera node or a named scene, and reloads a named scene.
 */
public interface SceneVisitor {
	void switchToCamera(ExtendedSceneNode node);
	boolean switchToScene(String path);
	boolean reloadScene(String path);
}
