package com.zenrotec.coppercubeplayer;

/**
 * Receives each ExtendedSceneNode and answers two questions about a path.
 */
public interface SceneVisitor {
	void visit(ExtendedSceneNode node);
	boolean exists(String path);
	boolean isLoadable(String path);
}
