/*
 * Connects GLSurfaceView callbacks to the rendering code. A new surface rebuilds GL state through
 * init, a size change sets the viewport and the 2D size used by drawQuad, and each frame renders
 * the engine. Each frame also counts itself when the FPS display is on and finishes the activity
 * once the engine reports that it is done.
 */
package com.zenrotec.coppercubeplayer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GLSurfaceView renderer: every frame it shows runs the engine's render.
 */
final class SurfaceHandler extends RenderContext implements GLSurfaceView.Renderer {
	private final BaseRenderer engine;
	private final FpsCounter fpsCounter = new FpsCounter();

	SurfaceHandler(BaseRenderer engine, TextureCache textures) {
		this.engine = engine;
	}

	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		init();
	}

	public final void onSurfaceChanged(GL10 gl, int w, int h) {
		// The size is stored directly, as handleResize does, so drawQuad's pixel matrix matches
		// this viewport.
		GLES20.glViewport(0, 0, w, h);
		width = w;
		height = h;
	}

	public final void onDrawFrame(GL10 gl) {
		engine.render();
		if (Settings.showFps)
			fpsCounter.countFrame();
		// Set by the quit action.
		if (engine.isFinished())
			CopperCubePlayerActivity.instance.finish();
	}
}
