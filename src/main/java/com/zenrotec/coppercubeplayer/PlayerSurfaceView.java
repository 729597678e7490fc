/*
 * A GLSurfaceView that hosts a GLES 2 renderer built around the engine and forwards touch and
 * pinch input to it, asking for a redraw after each event. Surface callbacks pass resizes to the
 * engine and start the render thread when one is held. On destruction they notify the graphics,
 * stop and join that thread, then call stopAll on the file store.
 */
package com.zenrotec.coppercubeplayer;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;

final class PlayerSurfaceView extends GLSurfaceView {
	BaseRenderer engine;
	RenderThread renderThread;
	private boolean touching = false;
	EmbeddedFileStore shutdownListener;
	private ScaleGestureDetector scaleDetector;
	Activity activity;

	public PlayerSurfaceView(Context context, BaseRenderer renderer,
			TextureCache textureLibrary, EmbeddedFileStore sl,
			Activity activity) {
		super(context);
		this.setKeepScreenOn(true);
		this.engine = renderer;
		this.shutdownListener = sl;
		this.activity = activity;
		// GLSurfaceView needs the client version and config chooser set before setRenderer;
		// passing true asks for a depth buffer.
		this.setEGLContextClientVersion(2);
		this.setEGLConfigChooser(true);
	    this.engine.setGraphics(new SurfaceHandler(this.engine, textureLibrary));
		this.setRenderer((Renderer) this.engine.getGraphics());
		this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		
		this.getHolder().addCallback(this);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

	    this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
	}

	public final void zoomBy(float scaleFactor) {
		if (this.engine != null) {
			// Only the direction of the pinch is used: any factor below 1 steps the wheel by -1,
			// any other factor by +1.
			this.engine.onWheel(scaleFactor < 1.0 ? -1 : +1);
			this.engine.requestRedraw();
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		if(this.scaleDetector != null) {
		this.scaleDetector.onTouchEvent(event);
		}
		// getAction keeps the pointer index bits, so second-finger down and up events match no
		// case and only reach the scale detector.
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			if(this.engine != null) {
				this.engine.onPointerPress((int)x, (int)y);
			}
			touching = true;
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Moves are dropped while a pinch is in progress, so the pinch is not also reported as
			// a pointer move.
			if (this.engine != null && (this.scaleDetector == null || !this.scaleDetector.isInProgress()))
				this.engine.onPointerMove((int)x, (int)y);
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (this.engine != null) {
				this.engine.onPointerRelease((int)x, (int)y);
			}
			touching = false;
			break;			
		}
		}

		if (this.engine != null)
			this.engine.requestRedraw();
		// Returning true consumes every event, which keeps the move and up events coming after a
		// down.
		return true;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		super.surfaceChanged(holder, format, w, h);

		if (this.engine != null)
			this.engine.handleResize(w,h);
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);

		if (this.renderThread != null) {
			// State 2 marks a stopped render thread, which cannot be restarted.
			if(this.renderThread.state == 2) {
				// A new thread is built because a Java Thread can be started only once.
				this.renderThread = new RenderThread(this.getHolder(),
						this.engine, this.activity, this);
			}
			this.renderThread.start();
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		boolean retry = true;
		if(this.engine != null && this.engine.getGraphics() != null)
			this.engine.getGraphics().onSurfaceDestroyed();

		if (this.renderThread != null) {
			this.renderThread.state = 2;

			// join is repeated after an InterruptedException, so this method returns only once the
			// thread has ended, and stopAll runs after that.
			while (retry) {
				try {
					this.renderThread.join();
					retry = false;
					if (this.shutdownListener != null) {
						this.shutdownListener.stopAll();
					}
				} catch (InterruptedException e) {
				}
			}
		}
	}

}
