/*
 * Pairs a scene node with a name in two public, mutable fields.
 */
package com.zenrotec.coppercubeplayer;

public final class NamedEntity {
	
	public SceneNode entity;
	public String name;

}
