package com.zenrotec.coppercubeplayer;

public final class KeyFrame {
	public Vector3 position;
	public FloatRect color;
	public float radius;
	public float attenuation;
	
	public final KeyFrame copy () {
		KeyFrame keyframe = new KeyFrame();
		
		if ( position != null )
			keyframe.position = position.copy();
		// The copy shares the color object with this key frame; position is copied only when it
		// is set.
		keyframe.color = color;
		keyframe.radius = radius;
		keyframe.attenuation = attenuation;
		
		return keyframe;	
	}
	
	@Override
	public final Object clone () {
		return this.copy();
	}
	
}
