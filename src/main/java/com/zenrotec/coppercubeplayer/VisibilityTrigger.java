package com.zenrotec.coppercubeplayer;

/**
 * Polls visibility and runs onVisible or onHidden when it changes. It passes false to the parent
 * so it gets no input events.
 */
public final class VisibilityTrigger extends CollisionChecker {
	
	public ActionList onVisible;
	public ActionList onHidden;
	private int lastCheckTime = 0;
	private boolean wasVisible = false;
	
	protected Damageable viewport;
	
	@Override
	public final SceneAttachment getComponent( Class type ) {
		// onVisible is searched before onHidden. The inherited action is not searched.
		if ( onVisible != null ) {
			SceneAttachment val = onVisible.getActionOfType( type );
			if (val != null) return val;
		}
		if ( onHidden != null ) {
			SceneAttachment val = onHidden.getActionOfType( type );
			if (val != null) return val;
		}
		return null;
	}

	@Override
	public final InputBehaviour duplicate(SceneManager newScene, int addTexId, int addMatId) {
		VisibilityTrigger newAction = new VisibilityTrigger( newScene, viewport );
		newAction.checkOcclusion = checkOcclusion;
		newAction.useBounds = useBounds;
		newAction.action = action != null ? action.copyWithRemappedIds( addTexId, addMatId ) : null;
		newAction.pickShape = pickShape;
		newAction.onVisible = onVisible != null ? onVisible.copyWithRemappedIds( addTexId, addMatId ) : null;
		newAction.onHidden = onHidden != null ? onHidden.copyWithRemappedIds( addTexId, addMatId ) : null;
		return newAction;
	}
	
	public VisibilityTrigger( SceneManager scene, Damageable viewport ) {
		super(scene,false);		
		this.viewport = viewport;
	}
	
	@Override
	public final boolean update( SceneNode renderer, int time ) {
		
		// A lastCheckTime of 0 marks the first run. That run only records a baseline and fires
		// nothing.
		boolean firstTime = lastCheckTime == 0;
		int currentTime = Clock.currentMillis();
		
		if ( !firstTime && ( currentTime - lastCheckTime <= 100 ) ) return false; // only check every 100 ms, but always on the first run
		lastCheckTime = currentTime;

		// The screen x and y come from viewport.getPointerX() and getPointerY(). With no viewport,
		// the node counts as hidden.
		boolean isVisible = viewport != null ?
				hitsScreenPoint( renderer, viewport.getPointerX(), viewport.getPointerY() ) :
				false;
		


		if ( firstTime ) {
			wasVisible = isVisible;						
		} else if ( isVisible != wasVisible ){
			wasVisible = isVisible;

			if ( isVisible ) {
				if ( onVisible != null ) onVisible.applyTo(renderer);
			} else {
				if ( onHidden != null ) onHidden.applyTo(renderer);
			}

			return true;
		}		
		
		return false;
	}	
}
