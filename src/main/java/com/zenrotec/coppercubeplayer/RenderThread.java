/*
 * Thread object that carries only a state field; since run is not overridden and no Runnable is
 * given, it does no work when started.
 */
package com.zenrotec.coppercubeplayer;

import android.app.Activity;
import android.view.SurfaceHolder;

/**
 * Render thread slot of PlayerSurfaceView. state 2 means stopped. GLSurfaceView runs the frame
 * loop, so this thread has no work of its own.
 */
final class RenderThread extends Thread {
	int state;

	RenderThread(SurfaceHolder holder, BaseRenderer engine, Activity activity, PlayerSurfaceView view) {
	}
}
