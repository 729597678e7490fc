/*
 * Runs its action list on the node each time more than intervalMs milliseconds have passed since
 * the last run, counting from construction.
 */
package com.zenrotec.coppercubeplayer;

public final class IntervalTrigger extends InputBehaviour {
	
	public ActionList action;
	protected SceneManager scene;

	@Override
	public final InputBehaviour duplicate(SceneManager newScene, int addTexId, int addMatId) {
		IntervalTrigger newHandler = new IntervalTrigger(newScene);
		newHandler.action = action != null ? action.copyWithRemappedIds( addTexId, addMatId ) : null;		
		// Copying lastFireTime keeps the copy on the original's schedule.
		newHandler.lastFireTime = lastFireTime;
		newHandler.intervalMs = intervalMs;
		return newHandler;
	}

	public IntervalTrigger( SceneManager scene ) {
		this.scene = scene;
		lastFireTime = Clock.currentMillis();
	}
	
	private int lastFireTime;
	public int intervalMs;

	@Override
	public final boolean update( SceneNode renderer, int time ) {		
		if ( ( renderer != null ) &&
				 ( intervalMs > 0 ) )
		{
			int now = Clock.currentMillis();
			// Strictly greater: with intervalMs 500 and the last run at 1000, the next run comes
			// at 1501 or later.
			if ( now - lastFireTime > intervalMs ) {
				if ( action != null ) action.applyTo(renderer);
				lastFireTime = now;
				return true;
			}
		}

		return false;
	}

	
}
