/*
 * Pinch callback that passes each scale event's factor to PlayerSurfaceView.zoomBy. Returning true
 * marks the event as handled, so each factor is relative to the previous event.
 */
package com.zenrotec.coppercubeplayer;

import android.view.ScaleGestureDetector;

/** Turns a pinch into a zoom step of the view. */
final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private final PlayerSurfaceView view;

	ScaleListener(PlayerSurfaceView view) {
		this.view = view;
	}

	@Override
	public final boolean onScale(ScaleGestureDetector detector) {
		view.zoomBy(detector.getScaleFactor());
		return true;
	}
}
