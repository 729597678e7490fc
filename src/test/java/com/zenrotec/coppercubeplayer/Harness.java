/*
 * Builds one player activity under Robolectric and drives it for tests. The constructor can pack a
 * scene byte array into a fresh asset, then starts the activity and takes out the view, its engine
 * and its GL handler. It then gives the view and the GL handler their size. After that, frames()
 * alternates a draw call with draining the main looper, and touch() feeds events straight to the
 * view. Callers construct the harness, run frames and touches, and call stop() last to take the
 * activity through pause, stop and destroy.
 */
package com.zenrotec.coppercubeplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the player as the activity builds it: Robolectric creates the activity, and each frame
 * does what GLSurfaceView's GL thread does on a device (onDrawFrame on the view's renderer), then
 * runs the main looper; the view is told its size as its surface would tell it. A scene from SceneWriter is served as an asset of its own, so every run
 * opens a file of a new name.
 */
final class Harness {
	static final int WIDTH = 800, HEIGHT = 480;
	/**
	 * Static, so the count carries across every harness in the JVM and is never reset; the first
	 * scene served is scene1.ccb.
	 */
	private static int files;

	final ActivityController<CopperCubePlayerActivity> controller;
	final CopperCubePlayerActivity activity;
	final PlayerSurfaceView view;
	final SurfaceHandler gl;
	final ScenePlayer player;

	/** Starts the activity on the given scene file (null: the app's own def.ccb). */
	Harness(byte[] scene) throws Exception {
		// Set before the null check so that a null scene always falls back to def.ccb, even after
		// an earlier harness pointed the setting elsewhere.
		Settings.defaultFileName = "def.ccb";
		if (scene != null) {
			Settings.defaultFileName = "scene" + (++files) + ".ccb";
			File zip = File.createTempFile("scene", ".zip");
			zip.deleteOnExit();
			try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
				// The entry name must equal Settings.defaultFileName, because that is the name the
				// activity opens.
				out.putNextEntry(new ZipEntry("assets/" + Settings.defaultFileName));
				out.write(scene);
			}
			AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
			assets.addAssetPath(zip.getPath());
		}
		// setup() runs create, start, post-create, resume and visible, so the view and its engine
		// exist when the next lines read them.
		controller = Robolectric.buildActivity(CopperCubePlayerActivity.class).setup();
		activity = controller.get();
		// Takes the player view as the first child of the content frame, so the activity must set
		// it as its content view directly.
		view = (PlayerSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		gl = (SurfaceHandler) view.engine.getGraphics();
		player = (ScenePlayer) view.engine;
		// The view is sized first, then onSurfaceCreated runs before onSurfaceChanged, the order
		// GLSurfaceView calls them in.
		view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, WIDTH, HEIGHT);
		gl.onSurfaceCreated(null, null);
		gl.onSurfaceChanged(null, WIDTH, HEIGHT);
	}

	Harness frames(int n) {
		for (int i = 0; i < n; i++) {
			gl.onDrawFrame(null);
			// Idling the main looper runs whatever the frame posted to the UI thread, such as a
			// dialog or finish(), before the next frame or assertion.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return this;
	}

	/** Sends one touch event (MotionEvent.ACTION_DOWN, _MOVE or _UP) to the view. */
	Harness touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.onTouchEvent(event);
		// Recycled once dispatch returns, so the view must not keep the event.
		event.recycle();
		return this;
	}

	/** The scene shown now. */
	SceneObject scene() {
		return player.currentEntry;
	}

	SceneNode node(int id) {
		return scene().renderContext.getNodeById(id);
	}

	void stop() {
		controller.pause().stop().destroy();
	}
}
