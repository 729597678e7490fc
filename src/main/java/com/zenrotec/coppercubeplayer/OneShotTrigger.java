/*
 * Runs its action list on the node at the first update and never again.
 */
package com.zenrotec.coppercubeplayer;

public final class OneShotTrigger extends InputBehaviour {
	
	public ActionList action;
	public boolean armed;
	
	
	public OneShotTrigger( SceneManager scene ) {
		this.scene = scene;
		fired = false;
	}
	
	public boolean fired;
	
	@Override
	public final boolean update( SceneNode renderer, int time ) {
            
		boolean result = false;
		if ( !fired ) { 
			// fired is set even with no action, so the method returns true only when an action
			// ran; setting fired back to false re-arms it.
			fired = true;			
			if ( action != null ) {
				action.applyTo( renderer );
				result = true;
			}		
		}		
		return result;
	}
	
	protected SceneManager scene;
}
