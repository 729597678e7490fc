/*
 * Robolectric tests that write scene files in memory with SceneWriter, run them through Harness
 * for a few frames and check what the player built. They cover the node classes with their parents
 * and fields, materials and embedded textures, the start scene and its camera, global settings
 * reaching Settings and the loading dialog, and the skipping of unknown tags and node kinds. The
 * static helpers (n, cam, mesh, anm, skinned, file) build the common parts, so each test spells
 * out only the payload fields, in the loader's read order. Settings is static state that loading
 * writes, so resetSettings runs after every test.
 */
package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SceneLoadingTest {
	/**
	 * A 4x4 identity matrix of 16 floats. It is the bind pose and pose of both bones and the base
	 * of the transform node's matrix, where index 12 holds the x translation.
	 */
	static final float[] I = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	/**
	 * One triangle over the three vertices from vertices().
	 */
	static final int[] TRI = {0, 1, 2};

	@After
	public void resetSettings() {
		// Loading a file writes these static fields, so they are restored here or the next test
		// would start from this test's values.
		Settings.showFps = Settings.debugMode = false;
		Settings.vsyncEnabled = true;
		Settings.backgroundColor = -16777216;
		Settings.progressMessage = Settings.appTitle = "";
	}

	static SceneWriter w() {
		return new SceneWriter();
	}

	/** Appends node id of the kind: name "n"+id, translation (id,0,0), rotation (0,id,0), scale (1,1,id), layer id, hidden when id is 4. */
	static SceneWriter n(SceneWriter to, String kind, int id, SceneWriter payload, SceneWriter more) {
		// Every field comes from id, so the main test can check each node with id alone. The node
		// is appended to 'to' and 'to' is returned, so siblings chain onto one writer; payload
		// becomes tag 10 and more holds children, materials or animators.
		return to.node(SceneWriter.kind(kind), id, "n" + id, new float[] {id, 0, 0}, new float[] {0, id, 0},
				new float[] {1, 1, id}, id != 4, id, payload, more);
	}

	static SceneWriter cam(int id, boolean enabled) {
		// Target (3,0,4), up +y, field of view 1, aspect 0, near .5, far 50; the camera sits at
		// (id,0,0) from n().
		return n(w(), "fcam", id, w().camera(new float[] {3, 0, 4}, new float[] {0, 1, 0}, 1, 0, .5f, 50, enabled), null);
	}

	static SceneWriter vertices() {
		// A right triangle in the z = 0 plane with normal +z and texture coordinates at its
		// corners; its bounds are (0,0,0) to (1,1,0).
		return w().vertex(0, 0, 0, 0, 0, 1, -1, 0, 0).vertex(1, 0, 0, 0, 0, 1, -1, 1, 0).vertex(0, 1, 0, 0, 0, 1, -1, 0, 1);
	}

	static SceneWriter mesh() {
		return w().mesh(null, TRI, vertices());
	}

	/** An animated mesh node using "m.x", frames 2 to 50. */
	static SceneWriter anm(SceneWriter to, int id, SceneWriter more) {
		// Six zero floats, false, then 0, 2, 50, then frame step .5, a byte, true (checked as
		// pingPong), 0 and the mesh name that ties the node to skinned().
		return n(to, "fanm", id, w().f(new float[6]).b(false).i(0, 2, 50).f(.5f).u8(0).b(true).i(0).s("m.x"), more);
	}

	/** The skinned mesh "m.x": two bones (the second a child of the first), one part, one track; keys up to time 10. */
	static SceneWriter skinned() {
		// b0's keys are one position key at time 10 with position (1,2,3), zero scale and rotation
		// keys, and one weight (vertex 2, joint 0, .5); b1's parent index 0 makes it b0's child.
		return w().skinnedMesh("m.x", .25f, w()
				.bone("b0", I, I, -1, new int[] {0}, w().i(1).f(10, 1, 2, 3).i(0, 0, 1).weight(2, 0, .5f))
				.bone("b1", I, I, 0, new int[0], null).meshBuffer(null, TRI, vertices()).track("t", 1, 2, 3));
	}

	static byte[] file(SceneWriter nodes, SceneWriter embedded) {
		// Title "t", redraw mode 1, one free 3D scene "s" whose root holds nodes, start index 0;
		// embedded goes into tag 12 and is left out when null.
		return SceneWriter.file(w().globalSettings("t", false, 0, null, 1, false, false)
				.free3dScene("s", 1, w().root("r", 1, 1, 1, 1, nodes), null, null).sceneIndex(0), embedded);
	}

	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black; only its size matters to the tests that decode
		// it.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void everyNodeKindLoadsWithItsFieldsUnderItsParent() throws Exception {
		SceneWriter nodes = cam(1, true);
		// Node 3 (billboard) is passed as node 2's 'more', so it is 2's child, and node 4 (light)
		// is in turn 3's child. The billboard payload is bounds (0,0,0)-(1,2,3), then 2 and 3
		// (height 3 is checked) and a byte 2 (checked as bottomAligned).
		n(nodes, "fmsh", 2, mesh(), n(w(), "fbll", 3, w().f(0, 0, 0, 1, 2, 3).f(2, 3).u8(2),
				n(w(), "flgh", 4, w().f(new float[6]).i(0).color(.1f, .2f, .3f, .4f).f(0, 0, 0, 0).b(false).f(0, 0, 0, 50), null)));
		float[] moved = I.clone();
		moved[12] = 7;
		// The sound payload holds "s.wav", min 2, max 10, play mode 0, loop, max interval 5, min
		// interval 6, volume .7 and ignoreDistance; nodes 7 and 8 chain onto the same writer, so
		// all three become node 5's children.
		SceneWriter transformed = n(w(), "f3ds", 6, w().f(new float[6]).s("s.wav").f(2, 10).i(0).b(true).i(5, 6).f(.7f).b(true).i(0), null);
		// Tension .5, looping, then 0 and 2, then points (1,2,3) and (4,5,6); the test reads z 6
		// from point 1.
		n(transformed, "fpth", 7, w().f(new float[6]).f(.5f).b(true).i(0, 2).f(1, 2, 3, 4, 5, 6), null);
		n(transformed, "fptc", 8, w().f(1, 2, 3).i(30).f(0, 0, 0).i(1, 2, 3, 4, 5, 6, 7).f(1, .9f, 2, .1f)
				.i(7, 8, 9, 10).f(0, -1, 0).f(.3f, .4f), null);
		// The 16 floats after the bounds are the transform node's matrix, with 7 at index 12.
		n(nodes, "fdyt", 5, w().f(new float[6]).f(moved), transformed);
		// The nested tags 3 and 5 carry the action data (type "ty", texture name "tx") read back
		// from hotspot.data.
		n(nodes, "hspt", 9, w().f(new float[6]).i(4, 5).begin(3).s("o", "").f(0, 0).i(0).s("ty").b(true)
				.begin(5).s("f", "tx").end().end(), null);
		n(nodes, "f2dm", 10, w().i(0).b(false).f(.1f, .2f, .3f, .4f).b(true).i(0xff00ff00).s("", "").b(true).s("").i(1, 39), null);
		n(nodes, "f2do", 11, w().i(0).b(true).i(10, 20, 30, 40).b(false).i(0).s("", "").b(false).b(true).u8(1)
				.s("hello", "Arial").i(-1).b(true, false).i(5).b(true).i(6).b(true), null);
		anm(nodes, 12, null);
		n(nodes, "fsky", 13, mesh(), null);
		// The skinned mesh "m.x" is embedded and node 12 names it, so the loader builds its
		// animator.
		Harness h = new Harness(file(nodes, skinned())).frames(3);

		Class<?>[] kinds = {ExtendedSceneNode.class, SceneGroup.class, BillboardNode.class, SpriteNode.class,
				TransformNode.class, SoundNode.class, SplinePath.class, ParticleEmitter.class, ActionNode.class,
				ImageWidget.class, TextElement.class, AnimatedSceneNode.class, ScreenSpaceGroup.class};
		// Parent id of each node by id, 0 meaning the scene root: 3 sits under 2, 4 under 3, and 6
		// to 8 under 5.
		int[] parents = {0, 0, 2, 3, 0, 5, 5, 5, 0, 0, 0, 0, 0};
		SceneNode root = h.scene().rootNode;
		assertEquals("r", root.name);
		for (int id = 1; id <= 13; id++) {
			SceneNode node = h.node(id);
			assertSame(kinds[id - 1], node.getClass());
			assertSame(parents[id - 1] == 0 ? root : h.node(parents[id - 1]), node.parent);
			assertEquals("n" + id, node.name);
			// Four fields that n() sets from id are compared in one array.
			assertArrayEquals(new float[] {id, id, id, id}, new float[] {node.translation.x, node.rotation.y, node.scale.z, node.layer}, 0);
			assertEquals(id != 4, node.visible);
		}

		BillboardNode billboard = (BillboardNode) h.node(3);
		assertEquals(3, billboard.height, 0);
		assertTrue(billboard.bottomAligned);
		assertEquals(3, billboard.getBoundingBox().maxEdge.z, 0);
		KeyFrame light = ((SpriteNode) h.node(4)).light;
		// No attenuation is written; the expected .02 equals 1 divided by the radius 50.
		assertArrayEquals(new float[] {.4f, .1f, .2f, .3f, 50, .02f}, new float[] {light.color.alpha,
				light.color.red, light.color.green, light.color.blue, light.radius, light.attenuation}, 1e-6f);
		// the matrix from the file is the transform node's local transform
		assertEquals(13, h.node(6).worldTransform.getTranslation().x, 1e-5);
		SoundNode sound = (SoundNode) h.node(6);
		assertEquals("s.wav", sound.sound.name);
		assertArrayEquals(new float[] {2, 10, 0, 5, 6, .7f}, new float[] {sound.minDistance, sound.maxDistance,
				sound.playMode, sound.maxInterval, sound.minInterval, sound.volume}, 1e-6f);
		assertTrue(sound.loop && sound.ignoreDistance);
		SplinePath path = (SplinePath) h.node(7);
		assertEquals(.5f, path.tension, 0);
		assertTrue(path.looping);
		assertEquals(6, ((Vector3) path.points.get(1)).z, 0);
		ParticleEmitter particles = (ParticleEmitter) h.node(8);
		assertEquals(30, particles.spreadAngle);
		assertEquals(3, particles.maxParticles);
		assertEquals(7, particles.maxStartColor);
		assertEquals(.1f, particles.maxStartHeight, 0);
		assertTrue(particles.fadeEnabled && particles.gravityEnabled && particles.growEnabled);
		assertEquals(10, particles.gravityTime);
		assertEquals(-1, particles.gravity.y, 0);
		assertEquals(.4f, particles.growHeight, 0);
		ActionNode hotspot = (ActionNode) h.node(9);
		assertEquals(5, hotspot.height);
		assertSame(h.player, hotspot.handler);
		assertEquals("ty", hotspot.data.type);
		assertTrue(hotspot.data.enabled && hotspot.data.hasLight);
		assertEquals("tx", hotspot.data.textureName);
		ImageWidget image = (ImageWidget) h.node(10);
		assertEquals(.4f, image.relHeight, 0);
		assertEquals(0xff00ff00, image.backgroundColor);
		assertTrue(image.keepAspect);
		assertEquals(39, image.index);
		TextElement text = (TextElement) h.node(11);
		assertEquals(40, text.fixedHeight);
		assertEquals("hello", text.text);
		assertEquals(6, text.hoverColor);
		assertTrue(text.useHoverImage);

		AnimatedSceneNode animated = (AnimatedSceneNode) h.node(12);
		SkinnedAnimator model = (SkinnedAnimator) animated.model;
		assertEquals("m.x", model.name);
		assertEquals(.25f, model.timeOffset, 0);
		assertEquals(.5f, animated.frameStep, 0);
		assertTrue(animated.pingPong);
		// the range is set again once the mesh has its 10 frames
		assertEquals(2, animated.startFrame);
		// The written end frame 50 drops to 9, the last of frames 0 to 9, while start frame 2
		// stays.
		assertEquals(9, animated.endFrame);
		Bone bone = (Bone) model.bones.get(0);
		assertSame(model.bones.get(1), bone.children.get(0));
		assertEquals(3, ((PositionKey) bone.positionKeys.get(0)).position.z, 0);
		assertEquals(2, bone.weights[0].vertexIndex);
		assertEquals(.5f, bone.weights[0].weight, 0);
		// The mesh has one meshBuffer, so the model has one joint.
		assertEquals(1, model.joints.length);
		assertEquals(3, ((Waypoint) model.namedTracks.get(0)).frameStep, 0);
		h.stop();
	}

	@Test
	public void materialsReachEachKindsSlotsAndTheEmbeddedTextureIsReadFromItsPlace() throws Exception {
		// Type 2, textures in slots 0 and 1, lighting and zWrite on, enabled off; the checks below
		// expect these on every kind.
		SceneWriter mat = w().material(2, "t.png", "u.png", SceneWriter.MAT_LIGHTING | SceneWriter.MAT_ZWRITE);
		SceneWriter nodes = cam(1, true);
		// the second material tag goes to slot 1, which a one-part mesh does not have
		n(nodes, "fmsh", 2, w().mesh(w().material(0, null, null, SceneWriter.MAT_ENABLED), TRI, vertices()),
				w().add(mat).material(5, null, null, 0));
		// Here mat is the node's first material tag, so it lands in slot 0, the slot checked
		// below.
		n(nodes, "fbll", 3, w().f(new float[6]).f(2, 3).u8(0), mat);
		n(nodes, "fptc", 5, w().f(0, 0, 0).i(0).f(0, 0, 0).i(0, 0, 0, 0, 0, 0, 0).f(0, 0, 0, 0).i(0), mat);
		anm(nodes, 6, mat);
		n(nodes, "fsky", 7, mesh(), mat);
		byte[] image = png(4, 2);
		// Only "t.png" is embedded; "u.png" is checked by name alone.
		Harness h = new Harness(file(nodes, skinned().texture("t.png", image))).frames(3);

		// These ids cover mesh, billboard, particles, animated mesh and sky box; no node 4 is
		// written.
		for (int id : new int[] {2, 3, 5, 6, 7}) {
			RenderState m = h.node(id).getMaterial(0);
			assertEquals(2, m.type);
			assertEquals("t.png", m.texture.name);
			assertEquals("u.png", m.secondTexture.name);
			assertTrue(m.lighting && m.zWrite && !m.enabled);
		}
		AnimatedSceneNode animated = (AnimatedSceneNode) h.node(6);
		// The animated node's slot 0 material is the same object as the one its skinned model's
		// joint uses.
		assertSame(animated.getMaterial(0), ((SkinnedAnimator) animated.model).joints[0].material);
		// drawing the mesh decoded the image from the scene file
		Texture texture = h.node(2).getMaterial(0).texture;
		// The texture holds the whole PNG byte count from the file, and decoding gives the 4x2
		// size.
		assertEquals(image.length, texture.dataLength);
		assertEquals(4, texture.originalWidth);
		assertEquals(2, texture.originalHeight);
		h.stop();
	}

	@Test
	public void startSceneIsShownThroughItsEnabledCamera() throws Exception {
		// Start index 1 selects scene "b", whose first camera (id 2) is disabled, so camera 3, the
		// enabled one, must be chosen.
		SceneWriter doc = w().globalSettings("t", false, 0, null, 1, false, false)
				.free3dScene("a", 1, w().root("r", 1, 1, 1, 1, cam(1, true)), null, null)
				.free3dScene("b", 2, w().root("r", 1, 1, 1, 1, cam(2, false).add(cam(3, true))), null, null).sceneIndex(1);
		Harness h = new Harness(SceneWriter.file(doc, null)).frames(3);

		assertEquals("b", h.scene().name);
		ExtendedSceneNode camera = (ExtendedSceneNode) h.node(3);
		assertSame(camera, h.scene().renderContext.getCamera());
		assertSame(camera.projectionMatrix, h.gl.getProjectionMatrix());
		assertSame(camera.viewMatrix, h.gl.getViewMatrix());
		// field of view 1, near .5, far 50; from (3,0,0) toward (3,0,4)
		assertEquals(1 / Math.tan(.5), camera.projectionMatrix.m11, 1e-5);
		// With near .5 and far 50 the depth term is 50 / (50 - .5); m11 is 1 / tan(fov / 2) with
		// fov 1.
		assertEquals(50 / 49.5, camera.projectionMatrix.m22, 1e-5);
		assertEquals(1, camera.viewMatrix.m22, 1e-5);
		assertEquals(1, camera.viewMatrix.m11, 1e-5);
		h.stop();
	}

	@Test
	public void scenesWithoutAnEnabledCameraGetADefaultOne() throws Exception {
		// The panorama scene has only a disabled camera, and scene "c" has no nodes but a bounding
		// box from (1,2,3) to (4,2,7).
		SceneWriter doc = w().globalSettings("t", false, 0, null, 1, false, false)
				.panoramaScene("p", 1, w().root("r", 1, 1, 1, 1, cam(2, false)), 3, 4, 5, 6, true, "sky.png")
				.free3dScene("c", 2, w().root("r", 1, 1, 1, 1, null), new float[] {1, 2, 3}, new float[] {4, 2, 7}).sceneIndex(0);
		Harness h = new Harness(SceneWriter.file(doc, null)).frames(3);

		TextureLayer panorama = (TextureLayer) h.scene();
		assertArrayEquals(new int[] {3, 4, 5, 6}, new int[] {panorama.frameWidth, panorama.frameHeight, panorama.offsetX, panorama.offsetY});
		assertTrue(panorama.tiled);
		assertEquals("sky.png", panorama.texture.name);
		Camera camera = panorama.renderContext.getCamera();
		assertSame(panorama.rootNode, camera.parent);
		// The panorama's default camera carries a disabled FreeLookCamera; the free scene's
		// default camera instead carries an enabled OrbitCameraController.
		assertFalse(((FreeLookCamera) camera.getComponent(FreeLookCamera.class)).enabled);

		assertTrue(h.player.switchToScene("c"));
		h.frames(2);
		// The expected target is a fifth of the way from min to max: x 1 + .2 * 3 = 1.6, y stays
		// 2, z 3 + .2 * 4 = 3.8.
		camera = h.scene().renderContext.getCamera();
		assertSame(h.scene().rootNode, camera.parent);
		assertTrue(((OrbitCameraController) camera.getComponent(OrbitCameraController.class)).enabled);
		// at the min corner, looking toward the max corner
		assertArrayEquals(new float[] {1, 2, 3, 1.6f, 2, 3.8f}, new float[] {camera.translation.x, camera.translation.y,
				camera.translation.z, camera.target.x, camera.target.y, camera.target.z}, 1e-4f);
		h.stop();
	}

	@Test
	public void globalSettingsReachSettingsThePlayerAndTheLoadingDialog() throws Exception {
		// Show FPS, a background colour and a message with $PROGRESS$, redraw mode 2, debug
		// (portrait) and vsync off.
		SceneWriter doc = w().globalSettings("Game", true, 0xff336699, "Wait $PROGRESS$ now", 2, true, true)
				.free3dScene("s", 1, w().root("r", 1, 1, 1, 1, cam(1, true)
						.add(n(w(), "flgh", 2, w().f(new float[6]).i(0).color(1, 1, 1, 1).f(0, 0, 0, 0).b(false).f(0, 0, 0, 0), null))), null, null)
				.sceneIndex(0);
		// No frames run yet: the orientation and the loading dialog are checked right after the
		// harness is built.
		Harness h = new Harness(SceneWriter.file(doc, null));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, h.activity.getRequestedOrientation());
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();

		h.frames(2);
		// $PROGRESS$ is replaced by a number followed by a percent sign.
		assertTrue(shadowOf(dialog).getMessage().toString().matches("Wait [0-9.]+% now"));
		assertEquals("Game", Settings.appTitle);
		assertTrue(Settings.showFps);
		assertEquals(0xff336699, Settings.backgroundColor);
		assertFalse(Settings.vsyncEnabled);
		// redraw mode 2 draws a still scene every frame; a light takes its position anew each time
		KeyFrame light = ((SpriteNode) h.frames(5).node(2)).light;
		Vector3 drawn = light.position;
		h.frames(1);
		assertNotSame(drawn, light.position);
		h.stop();
	}

	@Test
	public void nothingIsShownWithoutADocumentFirstOrWithTheStartIndexPastTheEnd() throws Exception {
		SceneWriter scene = w().free3dScene("s", 1, w().root("r", 1, 1, 1, 1, cam(1, true)), null, null);
		// After the header the first tag is 7, not the document tag 1, so nothing is shown even
		// though tag 1 follows.
		Harness h = new Harness(w().i(0, 1, 0).tag(7, w().i(0)).tag(1, w().add(scene).sceneIndex(0)).toBytes()).frames(3);
		assertNull(h.scene());
		h.stop();
		// Start index 1 with a single scene.
		h = new Harness(SceneWriter.file(w().add(scene).sceneIndex(1), null)).frames(3);
		assertNull(h.scene());
		h.stop();
	}

	@Test
	public void unknownNodeKindsAndTagsAreSkipped() throws Exception {
		// Unknown kind "zzzz" with a payload, an unknown tag 55, a camera child and an animator
		// 100 inside it.
		SceneWriter unknown = w().node(SceneWriter.kind("zzzz"), 5, "odd", w().i(1, 2, 3),
				w().tag(55, w().i(9)).add(cam(1, true)).animator(100, w().f(0, 1, 0)));
		// Tag 66 before the root is skipped; the mesh has animator 199, which is unknown, and 100,
		// which is the one expected to remain.
		SceneWriter graph = w().tag(66, w().i(9)).root("r", 1, 1, 1, 1, unknown
				.add(n(w(), "fmsh", 2, w().mesh(w().material(0, "t.png", null, 0), TRI, vertices()),
				w().animator(199, w().i(1, 2)).animator(100, w().f(0, 1, 0)))));
		// The document opens with unknown tag 99 and a tag 2 of scene type 7 that the loader
		// skips; the real scene has unknown tag 77 before its graph.
		SceneWriter doc = w().tag(99, w().i(1)).begin(2).i(7).i(1, 2).end()
				.begin(2).i(0).begin(26).s("s").i(1).end().tag(77, w().i(1)).tag(8, graph).end().sceneIndex(0);
		// Tag 40 between the document and the embedded files, and tag 88 inside tag 12, must both
		// be skipped.
		Harness h = new Harness(w().i(0, 1, 0).tag(1, doc).tag(40, w().i(1))
				.tag(12, w().tag(88, w().i(1)).texture("t.png", png(1, 1))).toBytes()).frames(3);

		assertEquals("s", h.scene().name);
		assertNull(h.node(5));
		// the unknown node's children go to its parent; its animator is dropped
		Camera camera = (Camera) h.node(1);
		assertSame(h.scene().rootNode, camera.parent);
		assertSame(camera, h.scene().renderContext.getCamera());
		// The unknown node's animator ends up neither on the root nor on the camera that took its
		// place.
		assertTrue(h.scene().rootNode.components.isEmpty() && camera.components.isEmpty());
		assertSame(RotationAnimator.class, h.node(2).components.get(0).getClass());
		assertEquals(1, h.node(2).components.size());
		assertTrue(h.node(2).getMaterial(0).texture.embedded);
		h.stop();
	}
}
