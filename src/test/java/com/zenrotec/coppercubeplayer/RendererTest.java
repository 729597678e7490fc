/*
 * Plays small scenes through Harness with GLES20 replaced by the Gl shadow. It checks the
 * textures, matrices, clear colour and lights the frame loop hands to GL, and also covers pinch
 * zoom, the quit action, the FPS line, the low-memory warning and reloading after a new GL
 * context. Gl keeps the last arguments of a few calls in static fields, and forgetGl clears them
 * before each test, so each assertion reads what the latest frame uploaded. play() wraps a node
 * graph and optional embedded files into a one-scene file, starts it and runs three frames.
 */
package com.zenrotec.coppercubeplayer;

import static com.zenrotec.coppercubeplayer.SceneWriter.kind;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowGLES20;

/** The frame loop and RenderContext, seen through what they hand to GL (the GPU is a stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RendererTest.Gl.class)
public class RendererTest {
	/** ShadowGLES20 (texture names count up) that also keeps the last values of a few calls. */
	@Implements(GLES20.class)
	public static class Gl extends ShadowGLES20 {
		/**
		 * Static and overwritten on every call, so each holds only the latest value and stays null
		 * until its call happens.
		 */
		static float[] clear, ambient, lights, tint, mvp, last;

		@Implementation
		protected static void glClearColor(float r, float g, float b, float a) { clear = new float[] {r, g, b, a}; }

		@Implementation
		protected static void glUniform3f(int at, float x, float y, float z) { ambient = new float[] {x, y, z}; }

		/** Lights upload positions, then colours. */
		@Implementation
		protected static void glUniform3fv(int at, int n, float[] v, int from) { lights = v.clone(); }

		@Implementation
		protected static void glVertexAttrib4f(int at, float x, float y, float z, float w) { tint = new float[] {x, y, z, w}; }

		/** A mesh uploads its MVP, then its world matrix. */
		@Implementation
		protected static void glUniformMatrix4fv(int at, int n, boolean t, float[] v, int from) { mvp = last; last = v.clone(); }
	}

	@Implements(BitmapFactory.class)
	public static class NoMemory {
		@Implementation
		protected static Bitmap decodeByteArray(byte[] data, int from, int length) { throw new OutOfMemoryError(); }
	}

	@Before
	public void forgetGl() {
		Gl.clear = Gl.ambient = Gl.lights = Gl.tint = Gl.mvp = Gl.last = null;
	}

	private static SceneWriter camera() {
		// Sits at z -5 looking at the origin with y up: field of view 1 radian, near 0.1, far 100.
		return new SceneWriter().node(kind("fcam"), 1, "cam", new float[] {0, 0, -5}, new float[3], new float[] {1, 1, 1}, true, 0,
				new SceneWriter().camera(new float[3], new float[] {0, 1, 0}, 1, 0, 0.1f, 100, true), null);
	}

	/** A node of the kind with the payload and, when texture is non-null, a material using it. */
	private static SceneWriter node(String kind, int id, SceneWriter payload, String texture) {
		// The node's name is its kind string.
		return new SceneWriter().node(kind(kind), id, kind, payload, texture == null ? null : new SceneWriter().material(0, texture, null, 0));
	}

	private static SceneWriter triangle() {
		return new SceneWriter().vertex(0, 0, 0, 0, 0, -1, -1, 0, 0).vertex(0, 1, 0, 0, 0, -1, -1, 0, 1).vertex(1, 0, 0, 0, 0, -1, -1, 1, 0);
	}

	private static SceneWriter mesh() {
		return new SceneWriter().mesh(null, new int[] {0, 1, 2}, triangle());
	}

	/** Fixed 200x50 bounds at (10, 20), no background, image and hover image. */
	private static SceneWriter box(String image) {
		return new SceneWriter().i(0).b(true).i(10, 20, 200, 50).b(false).i(0).s(image, "").b(false);
	}

	/** Embedded 5x3 PNGs of these names. */
	private static SceneWriter textures(String... names) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 5 by 3 ARGB image; every name gets the same bytes.
		ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB), "png", png);
		SceneWriter w = new SceneWriter();
		for (String name : names) w.texture(name, png.toByteArray());
		return w;
	}

	/**
	 * One scene, redrawn every frame, ambient colour (0.5, 0.25, 0.125), started and run 3 frames.
	 * A background of 0 leaves Settings.backgroundColor as it is.
	 */
	private static Harness play(SceneWriter graph, SceneWriter files, int background, boolean fps) throws Exception {
		return new Harness(SceneWriter.file(new SceneWriter().globalSettings("T", fps, background, background == 0 ? null : "", 2, false, false)
				.free3dScene("s", 1, new SceneWriter().root("root", 0.5f, 0.25f, 0.125f, 0.75f, graph), null, null)
				.sceneIndex(0), files)).frames(3);
	}

	private static Texture texture(Harness player, int node) {
		// Reads the texture of the node's first material.
		return player.node(node).getMaterial(0).texture;
	}

	@Test
	public void meshesAreDrawnWithTheTexturesDecodedFromTheFile() throws Exception {
		Harness player = play(camera().add(node("fmsh", 2, mesh(), "a.png")).add(node("fmsh", 3, mesh(), "none.png")),
				textures("a.png"), 0, false);
		Texture a = texture(player, 2);
		// Above 0 means a GL name was generated, since the shadow counts texture names up.
		assertTrue(a.textureId > 0);
		assertEquals(5, a.getWidth());
		assertEquals(3, a.getHeight());
		assertNotNull(((MeshPart) ((SceneGroup) player.node(2)).nodes.parts.get(0)).buffer);
		// not in the file: stays untextured
		assertEquals(0, texture(player, 3).textureId);
		player.stop();
	}

	@Test
	public void theMvpTakesAMeshThroughTheCameraIntoGlClipSpace() throws Exception {
		Harness player = play(camera().node(kind("fmsh"), 2, "m", new float[] {1, 2, 0}, new float[] {0, 90, 0}, new float[] {1, 1, 1},
				true, 0, mesh(), null), null, 0, false);
		// The node's origin is 5 ahead of the camera, which looks along +z with y up (fov 1, near 0.1,
		// far 100). Its turn must not move the origin, as world x view would.
		float w = Gl.mvp[15], y = 1 / (float) Math.tan(0.5), aspect = player.scene().renderContext.getCamera().aspectRatio;
		assertEquals(y / aspect / 5, Gl.mvp[12] / w, 1e-5);
		assertEquals(2 * y / 5, Gl.mvp[13] / w, 1e-5);
		// The depth is 5 and the near plane 0.1, so 4.9 lies past it. GL's depth mapping 2f(d - n)
		// / ((f - n) d) - 1 gives 980 / 499.5 - 1, about 0.962.
		assertEquals(2 * 100 * 4.9 / (99.9 * 5) - 1, Gl.mvp[14] / w, 1e-5);
		player.stop();
	}

	@Test
	public void billboardsParticlesAnimatedMeshesAndTheSkyBoxAreDrawnWithTheirMaterials() throws Exception {
		SceneWriter graph = camera().add(node("fbll", 2, new SceneWriter().f(new float[6]).f(1, 1).u8(0), "b.png"))
				// upward, 10 s lifetime, at most 5, 100 a second, white, size 1
				.add(node("fptc", 3, new SceneWriter().f(0, 1, 0).i(0).f(0, 0, 0).i(10000, 10000, 5, 100, 100, -1, -1).f(1, 1, 1, 1).i(0), "p.png"))
				.add(node("fanm", 4, new SceneWriter().f(new float[6]).b(false).i(0, 0, 0).f(1).u8(0).b(false).i(0).s("a.x"), "a.png"))
				.add(node("fsky", 5, mesh(), "s.png"));
		SceneWriter files = textures("b.png", "p.png", "a.png", "s.png")
				.skinnedMesh("a.x", 0, new SceneWriter().meshBuffer(null, new int[] {0, 1, 2}, triangle()));
		int time = Clock.pausedTime;
		Harness player = play(graph, files, 0, false);
		// Moves game time 100 ms for one more frame, then puts the value back so later tests start
		// from the same time.
		Clock.pausedTime += 100;
		player.frames(1);
		Clock.pausedTime = time;
		// Nodes 2 to 5 are the billboard, the particles, the animated mesh and the sky box; each
		// must have its texture uploaded.
		for (int node = 2; node <= 5; node++) assertTrue("node " + node, texture(player, node).textureId > 0);
		player.stop();
	}

	@Test
	public void overlaysDrawTheirImageAndTheirTextAsATintedTextureFreedWithTheText() throws Exception {
		Harness player = play(camera().add(node("f2dm", 2, box("i.png").s("").i(0), null))
				.add(node("f2do", 3, box("").b(true).u8(0).s("Hi", "#fnt_12;1;Arial;normal;normal").i(0x80ff0000)
						.b(false, false).i(0).b(false).i(0).b(false), null)), textures("i.png"), 0, false);
		assertEquals(5, ((TextElement) player.node(2)).image.getWidth());
		TextElement text = (TextElement) player.node(3);
		Texture t = text.cachedTexture;
		assertTrue(t.textureId > 0);
		// half transparent red, premultiplied
		assertArrayEquals(new float[] {0.5f, 0, 0, 0.5f}, Gl.tint, 0.01f);
		text.text = "";
		// With empty text, one frame must free the cached texture, which sets its name back to 0.
		player.frames(1);
		assertEquals(0, t.textureId);
		player.stop();
	}

	/** Multi-line text ending in a carriage return gets its texture (reading past the end threw). */
	@Test
	public void multiLineTextEndingInACarriageReturnIsDrawn() throws Exception {
		Harness player = play(camera().add(node("f2do", 3, box("").b(true).u8(2).s("Hi\r", "#fnt_12").i(-1)
				.b(false, false).i(0).b(false).i(0).b(false), null)), null, 0, false);
		assertTrue(((TextElement) player.node(3)).cachedTexture.textureId > 0);
		player.stop();
	}

	@Test
	public void lightingGetsTheAmbientColourAndTheFourNearestLights() throws Exception {
		SceneWriter graph = camera();
		// From the camera at z -5 these lie at distances 9, 5, 7, 2 and 4. Light k has red 0.1 ×
		// (k + 1), so nearest first gives reds 0.4, 0.5, 0.2, 0.3, and the light at distance 9
		// (red 0.1) is dropped.
		float[] z = {4, 0, 2, -3, -1};
		for (int k = 0; k < 5; k++) {
			graph.node(kind("flgh"), 10 + k, "l", new float[] {0, 0, z[k]}, new float[3], new float[] {1, 1, 1}, true, 0,
					new SceneWriter().f(new float[6]).i(0).color(0.1f * (k + 1), 0.6f, 0.7f, 0.9f).f(0, 0, 0, 0).b(false).f(0, 0, 0).f(10), null);
		}
		// Stopped before asserting; the recorded uniforms stay in Gl's static fields.
		play(graph, null, 0, false).stop();
		// Matches the ambient colour play() puts in the scene root.
		assertArrayEquals(new float[] {0.5f, 0.25f, 0.125f}, Gl.ambient, 1e-6f);
		// nearest first (z -3, -1, 0, 2); the one at z 4 is left out
		assertArrayEquals(new float[] {0.4f, 0.6f, 0.7f, 0.5f, 0.6f, 0.7f, 0.2f, 0.6f, 0.7f, 0.3f, 0.6f, 0.7f}, Gl.lights, 1e-6f);
	}

	@Test
	public void framesAreClearedWithTheBackgroundColourOfTheFile() throws Exception {
		play(camera(), null, 0xff336699, false).stop();
		// Reset because play() with a non-zero background changes this static setting, and later
		// tests expect black.
		Settings.backgroundColor = 0xff000000;
		// 0x33, 0x66 and 0x99 are 51, 102 and 153, which divided by 255 give 0.2, 0.4 and 0.6;
		// alpha 0xff gives 1.
		assertArrayEquals(new float[] {0.2f, 0.4f, 0.6f, 1}, Gl.clear, 1e-6f);
	}

	/** Two fingers 400 pixels apart, each moving `step` pixels toward the other 10 times; then 30 frames. */
	private static void pinch(Harness player, int step) {
		PointerProperties[] ids = {new PointerProperties(), new PointerProperties()};
		ids[1].id = 1;
		long time = SystemClock.uptimeMillis();
		// Event 0 puts the first finger down alone, event 1 adds pointer index 1, events 2 to 10
		// move both, and event 11 lifts pointer 1. With step 10 the fingers go from 200 and 600 to
		// 310 and 490.
		for (int k = 0; k < 12; k++) {
			PointerCoords a = new PointerCoords(), b = new PointerCoords();
			a.x = 200 + step * k;
			b.x = 600 - step * k;
			a.y = b.y = 240;
			int action = k == 0 ? MotionEvent.ACTION_DOWN : k == 1 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
					: k == 11 ? MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE;
			// Events are 20 ms apart. At k 0 the pointer count is 1, so only the first entries of
			// ids and the coordinates are read.
			player.view.onTouchEvent(MotionEvent.obtain(time, time + 20 * k, action, k == 0 ? 1 : 2, ids, new PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// Lifts the last finger 240 ms after the start, at its final x.
		player.view.onTouchEvent(MotionEvent.obtain(time, time + 240, MotionEvent.ACTION_UP, 200 + step * 11, 240, 0));
		// 30 frames give the zoom steps time to apply.
		player.frames(30);
	}

	@Test
	public void pinchingZoomsTheDefaultCameraOfAPanorama() throws Exception {
		Harness player = new Harness(SceneWriter.file(new SceneWriter().globalSettings("T", false, 0, null, 1, false, false)
				.panoramaScene("p", 1, new SceneWriter().root("root", 1, 1, 1, 1, null), 1, 1, 0, 0, false, "").sceneIndex(0), null));
		player.frames(30);
		// A FreeLookCamera, disabled, so zoom steps apply. A pinch in steps the field of view down.
		Camera camera = player.scene().renderContext.getCamera();
		// Read after 30 frames so the pinches are measured from a settled field of view.
		float settled = camera.fieldOfView;
		pinch(player, 10);
		float in = camera.fieldOfView;
		assertTrue(in < settled);
		pinch(player, -10);
		assertTrue(camera.fieldOfView > in);
		player.stop();
	}

	@Test
	public void theQuitActionFinishesTheActivity() throws Exception {
		Harness player = play(camera().animator(116, new SceneWriter().b(true).i(0)
				.actions(new SceneWriter().action(14, new SceneWriter().i(0)))), null, 0, false);
		// The action ran during play()'s frames; the looper idling in Harness lets finish() take
		// effect.
		assertTrue(player.activity.isFinishing());
		player.stop();
	}

	@Test
	public void theFpsLineIsPrintedWhenTheFileAsksForIt() throws Exception {
		// System.out is swapped to catch the line and restored in finally. Settings.showFps is
		// reset there too, because a file that asks for FPS turns it on.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			Harness player = play(camera(), null, 0, true);
			System.setOut(new PrintStream(log));
			// The wait is in real time, not game time; the one frame drawn after it is the one
			// expected to print the line.
			Thread.sleep(5100);
			player.frames(1);
			player.stop();
		} finally {
			System.setOut(out);
			Settings.showFps = false;
		}
		assertTrue(log.toString().contains("FPS: "));
	}

	@Test
	@Config(shadows = NoMemory.class)
	public void texturesTooLargeForMemoryShowTheMemoryWarningOnce() throws Exception {
		// The flag is a private static, so it is cleared by reflection before play() and again
		// afterwards, so that neither this test nor later ones start with the warning already
		// marked shown.
		Field warned = CopperCubePlayerActivity.class.getDeclaredField("memoryWarningShown");
		warned.setAccessible(true);
		warned.set(null, false);
		Harness player = play(camera().add(node("fmsh", 2, mesh(), "a.png")).add(node("fmsh", 3, mesh(), "b.png")),
				textures("a.png", "b.png"), 0, false);
		warned.set(null, false);
		// the loading dialog, then the warning
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not enough memory"));
		player.stop();
	}

	@Test
	public void aNewGlContextGetsTheTexturesAndMeshesAgain() throws Exception {
		Harness player = play(camera().add(node("fmsh", 2, mesh(), "a.png"))
				.add(node("f2do", 3, box("").b(true).u8(0).s("Hi", "#fnt_12").i(-1).b(false, false).i(0).b(false).i(0).b(false), null)),
				textures("a.png"), 0, false);
		Texture image = texture(player, 2), text = ((TextElement) player.node(3)).cachedTexture;
		// Names are saved because the shadow counts up, so fresh uploads must come back with
		// larger names.
		int imageId = image.textureId, textId = text.textureId;
		MeshPart part = (MeshPart) ((SceneGroup) player.node(2)).nodes.parts.get(0);
		Shader buffer = part.buffer;
		// as GLSurfaceView does after a pause
		player.gl.onSurfaceCreated(null, null);
		player.frames(1);
		assertTrue(image.textureId > imageId);
		assertTrue(text.textureId > textId);
		// The mesh part must build a new buffer object, not reuse the one from the old context.
		assertNotSame(buffer, part.buffer);
		player.stop();
	}
}
