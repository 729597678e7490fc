/*
 * Runs its action list on a watched node, not on the owner, when that node crosses a sphere of
 * radius around the owner. The target is the camera for targetSelector 0, otherwise the node with
 * id targetIndex. edgeMode 0 fires on entering and 1 on leaving, judged against the state from the
 * previous update.
 */
package com.zenrotec.coppercubeplayer;

public final class ProximityTrigger extends InputBehaviour {
	
	public int edgeMode;
	public int targetSelector;	
	public float radius;
	public int targetIndex;
	public ActionList action;

	private SceneManager scene;
	private boolean wasInside;

	@Override
	public final SceneAttachment getComponent(Class type) {
		if ( action == null ) return null;
		return action.getActionOfType(type);
	}

	@Override
	public final InputBehaviour duplicate(SceneManager newScene, int addTexId, int addMatId) {
		ProximityTrigger newAction = new ProximityTrigger(newScene);
		newAction.edgeMode = edgeMode;
		newAction.targetSelector = targetSelector;
		newAction.radius = radius;
		newAction.targetIndex = targetIndex;
		newAction.action = action != null ? action.copyWithRemappedIds( addTexId, addMatId ) : null;
		return newAction;
	}

	private void fire( SceneNode target ) {		
		if ( action != null ) action.applyTo(target);
	}

	@Override
	public final boolean update( SceneNode renderer, int time ) {
		if ( renderer == null ) return false;		
		if ( scene == null ) return false;
		
		SceneNode target = null;
		if ( targetSelector == 0 ) {
			target = scene.getCamera();
		} else {
			if ( targetIndex != -1 ) {
				target = scene.getNodeById(targetIndex);
			}
		}
				
		// Returning here leaves wasInside unchanged, and the owner never watches itself.
		if ( ( target == null ) || ( renderer == target ) ) return false;
		
		Vector3 targetLoc = target.worldTransform.getTranslation();
		// Strict: with radius 5, a distance of exactly 5 counts as outside.
		boolean isNowInside = targetLoc.distance(renderer.worldTransform.getTranslation()) < radius;
		
		boolean wasInsideLocal = wasInside;
		boolean result = false;
				
		switch ( edgeMode ) {
			case 0: if ( isNowInside && !wasInsideLocal ) { fire(target); result = true; } break;
			case 1: if ( !isNowInside && wasInsideLocal ) { fire(target); result = true; } break;
		}
		
		// Updated for every edgeMode; since wasInside starts false, a target already inside at the
		// first update fires under edgeMode 0.
		wasInside = isNowInside;
		
		return result;
	}

	public ProximityTrigger( SceneManager scene ) {
		this.scene = scene;
		wasInside = false;
	}
}
