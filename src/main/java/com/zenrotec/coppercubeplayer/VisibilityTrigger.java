package com.zenrotec.coppercubeplayer;

/**
 * Polls whether the pointer is over the node and runs onPointerEnter or onPointerLeave when that
 * changes. It passes false to the parent so it gets no input events.
 */
public final class VisibilityTrigger extends CollisionChecker {
	
	public ActionList onPointerEnter;
	public ActionList onPointerLeave;
	private int lastCheckTime = 0;
	private boolean wasHovered = false;
	
	protected Damageable pointer;
	
	@Override
	public final SceneAttachment getComponent( Class type ) {
		// onPointerEnter is searched before onPointerLeave. The inherited action is not searched.
		if ( onPointerEnter != null ) {
			SceneAttachment val = onPointerEnter.getActionOfType( type );
			if (val != null) return val;
		}
		if ( onPointerLeave != null ) {
			SceneAttachment val = onPointerLeave.getActionOfType( type );
			if (val != null) return val;
		}
		return null;
	}

	@Override
	public final InputBehaviour duplicate(SceneManager newScene, int addTexId, int addMatId) {
		VisibilityTrigger newAction = new VisibilityTrigger( newScene, pointer );
		newAction.boxTestOnly = boxTestOnly;
		newAction.testOccluders = testOccluders;
		newAction.action = action != null ? action.copyWithRemappedIds( addTexId, addMatId ) : null;
		newAction.pickShape = pickShape;
		newAction.onPointerEnter = onPointerEnter != null ? onPointerEnter.copyWithRemappedIds( addTexId, addMatId ) : null;
		newAction.onPointerLeave = onPointerLeave != null ? onPointerLeave.copyWithRemappedIds( addTexId, addMatId ) : null;
		return newAction;
	}
	
	public VisibilityTrigger( SceneManager scene, Damageable pointer ) {
		super(scene,false);		
		this.pointer = pointer;
	}
	
	@Override
	public final boolean update( SceneNode renderer, int time ) {
		
		// A lastCheckTime of 0 marks the first run. That run only records a baseline and fires
		// nothing.
		boolean firstTime = lastCheckTime == 0;
		int currentTime = Clock.currentMillis();
		
		if ( !firstTime && ( currentTime - lastCheckTime <= 100 ) ) return false; // only check every 100 ms, but always on the first run
		lastCheckTime = currentTime;

		// The screen x and y come from pointer.getPointerX() and getPointerY(). With no pointer,
		// the pointer counts as off the node.
		boolean isHovered = pointer != null ?
				hitsScreenPoint( renderer, pointer.getPointerX(), pointer.getPointerY() ) :
				false;
		


		if ( firstTime ) {
			wasHovered = isHovered;						
		} else if ( isHovered != wasHovered ){
			wasHovered = isHovered;

			if ( isHovered ) {
				if ( onPointerEnter != null ) onPointerEnter.applyTo(renderer);
			} else {
				if ( onPointerLeave != null ) onPointerLeave.applyTo(renderer);
			}

			return true;
		}		
		
		return false;
	}	
}
