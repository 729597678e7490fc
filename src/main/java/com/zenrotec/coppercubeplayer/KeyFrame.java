package com.zenrotec.coppercubeplayer;

public final class KeyFrame {
	public Vector3 position;
	public FloatRect rotation;
	public float speed;
	public float weight;
	
	public final KeyFrame copy () {
		KeyFrame keyframe = new KeyFrame();
		
		if ( position != null )
			keyframe.position = position.copy();
		// The copy shares the rotation object with this key frame; position is copied only when it
		// is set.
		keyframe.rotation = rotation;
		keyframe.speed = speed;
		keyframe.weight = weight;
		
		return keyframe;	
	}
	
	@Override
	public final Object clone () {
		return this.copy();
	}
	
}
