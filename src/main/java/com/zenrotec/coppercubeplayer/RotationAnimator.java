/*
 * Rotates the node in one of two modes. Before start is called, each update adds startRotation
 * times the elapsed time divided by 10. After start, the node's rotation is interpolated between
 * two Euler rotations over a fixed duration, and then the animator removes itself from the node.
 */
package com.zenrotec.coppercubeplayer;

public final class RotationAnimator extends InputBehaviour {
	
	private boolean animating = false;
	private int endTime;
	public Vector3 startRotation;
	private Vector3 endRotation;
	private int startTime = Clock.getTime();
	
	@Override
	public final InputBehaviour duplicate(SceneManager newScene, int addTexId, int addMatId) {
		// The copy starts in spin mode whatever this one's state is.
		RotationAnimator newAnim = new RotationAnimator();
		newAnim.startRotation = startRotation.copy();
		newAnim.startTime = startTime;
		return newAnim;
	}

	public final void start( Vector3 start, Vector3 end, int time ) {
		animating = true;				
		startRotation = start.copy();
		endRotation = end.copy();
		// The duration counts from the startTime last set by update: startTime 1000 and time 500
		// give endTime 1500, and an update at 1250 gives scale 0.5.
		endTime = ( startTime + time );
	}

	@Override
	public final boolean update( SceneNode renderer, int time ) {
		int scriptFrameDelta = time - startTime;			    

		if ( !animating ) {
			if ( scriptFrameDelta != 0 ) {			
				// With startRotation (0,90,0), 20 elapsed units add (0,180,0).
				renderer.rotation.addInPlace( startRotation.scale( scriptFrameDelta / 10.0f ) );				
				startTime = time;
				return true;				
			}			
		} else {
			// A zero duration would divide by zero below, so nothing changes.
			if ( ( endTime - startTime ) == 0 ) return false;
			float scale = (float)( time - startTime ) / ( endTime - startTime );
			if ( scale > 1.0 ) {
				// Past the end, the node takes the rotation asked for (startRotation, see start's
				// caller) and the component removes itself from the node.
				renderer.rotation = startRotation.copy();
				renderer.removeComponent(this);
			} else {
				// convert the euler angles (degrees) to quaternions and interpolate between them
				Quaternion quat1 = new Quaternion();
				quat1.setEuler( startRotation.x * 0.017453292f, startRotation.y * 0.017453292f, startRotation.z * 0.017453292f ); 
				Quaternion quat2 = new Quaternion();
				quat2.setEuler( endRotation.x * 0.017453292f, endRotation.y * 0.017453292f, endRotation.z * 0.017453292f );
				
				quat2.interpolate( quat2, quat1, scale );				
				Vector3 result = new Vector3();										
				quat2.toEuler( result );
				result.scaleInPlace( 57.295776f );
				renderer.rotation = result;
				return true;
			}
		}
		return false;
	}
}
