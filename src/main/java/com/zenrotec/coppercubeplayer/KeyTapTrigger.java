/*
 * Runs its action list once after a chosen key is pressed (phase 0) or released (phase 1). The
 * input handlers only stamp lastPressTime, and the next update within 1000 ms spends that stamp on
 * the node. keyCode 1 stands for a mouse press or release instead of a key.
 */
package com.zenrotec.coppercubeplayer;

public final class KeyTapTrigger extends InputBehaviour {
	
	public int phase;
	public boolean autoRepeat;
	public int keyCode;
	public ActionList action;

	/**
	 * 0 means no tap is pending; otherwise it holds the Clock.currentMillis value of the last
	 * matching event.
	 */
	private int lastPressTime;
	
	@Override
	public final SceneAttachment getComponent(Class type) {
		if ( action == null ) return null;
		return action.getActionOfType(type);
	}

	@Override
	public final InputBehaviour duplicate(SceneManager newScene, int addTexId, int addMatId) {
		KeyTapTrigger newAction = new KeyTapTrigger( newScene );
		newAction.phase = phase;
		newAction.autoRepeat = autoRepeat;
		newAction.keyCode = keyCode;
		newAction.action = action != null ? action.copyWithRemappedIds( addTexId, addMatId ) : null;
		return newAction;
	}

	public KeyTapTrigger( SceneManager scene ) {
		this.scene = scene;
		this.scene.addListener(this);
	}
	
	@Override
	public final void onKeyDown(char key) {
		if ( phase == 0 ) { // onDown
			if ( key == keyCode ) lastPressTime = Clock.currentMillis();			
		}
	}
	
	@Override
	public final void onKeyUp(char key) {
		if ( phase == 1 ) { // onUp
			if ( key == keyCode ) lastPressTime = Clock.currentMillis();	
		}
	}

	@Override
	public final void onPress(int x, int y, int button) {
		if ( phase == 0 ) { // onDown
			// The button argument is not checked, so any mouse button counts.
			if ( keyCode == 1 ) lastPressTime = Clock.currentMillis();			
		}
	}

	@Override
	public final void onRelease(int x, int y, int button) {
		if ( phase == 1 ) { // onUp
			if ( keyCode == 1 ) lastPressTime = Clock.currentMillis();			
		}
	}	

	@Override
	public final boolean update( SceneNode renderer, int time ) {
		if ( ( renderer != null ) &&
				 ( lastPressTime != 0 ) &&
				 ( Clock.currentMillis() - lastPressTime < 1000 ) )
		{
			// Cleared before the action runs, so one tap fires once; a tap left 1000 ms or longer
			// is ignored but not cleared.
			lastPressTime = 0;
			if ( action != null ) action.applyTo(renderer);
			return true;
		}

		return false;
	}

	protected SceneManager scene;

	
}
