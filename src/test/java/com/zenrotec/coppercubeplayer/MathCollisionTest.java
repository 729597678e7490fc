/*
 * Builds small scenes with SceneWriter, plays them through Harness and checks node positions,
 * rotations and what a touch picks. The last three tests call Quaternion and CollisionSweep
 * directly, with no scene. @Before freezes the clock so only the frames helper advances
 * Clock.pausedTime. @After stops the player and restores the clock, the paused time and vsync,
 * because these are static and would leak into later tests.
 */
package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.MotionEvent;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rotation, skinning, collision and picking through the player, then the rules they rest on.
 * Game time is frozen (Clock.pauseDepth) and moved only by frames().
 */
@RunWith(RobolectricTestRunner.class)
public class MathCollisionTest {
	/**
	 * Shared arrays, so nothing may write into them; ZERO is three zeros.
	 */
	private static final float[] ZERO = new float[3], ONE = {1, 1, 1};
	/** A unit square around the node, facing -z (towards a camera behind it). */
	private static final float[][] SQUARE = {{-.5f, -.5f, 0}, {-.5f, .5f, 0}, {.5f, .5f, 0}, {.5f, -.5f, 0}};
	/**
	 * About 0.7071: the sine and cosine of 45 degrees, and the w and y of the quaternion for a 90
	 * degree turn about y.
	 */
	private static final float S = (float) Math.sqrt(0.5);
	private int savedTime;
	private Harness player;

	@Before
	public void freezeClock() {
		// Saved so restore() can put it back after the test has moved it forward.
		savedTime = Clock.pausedTime;
		Clock.pauseDepth = 1;
	}

	@After
	public void restore() {
		if (player != null) player.stop();
		Clock.pauseDepth = 0;
		Clock.pausedTime = savedTime;
		// Reset because the scenes built by start() turn vsync off.
		Settings.vsyncEnabled = true;
	}

	@Test
	public void additiveRotationActionEndsAtTheRotationAskedFor() throws Exception {
		SceneWriter turn = new SceneWriter().action(2, new SceneWriter().i(1, -1).b(true).f(30, 40, 50).i(1, 1000));
		start(mesh(2, ZERO, false, new SceneWriter().animator(116, new SceneWriter().b(true).i(0).actions(turn)), SQUARE));
		// 500 ms of game time, half of the 1000 the action is built with.
		frames(1, 500);
		Matrix4 half = turnOf(player.node(2).rotation);
		// Two more steps of 300 ms bring the total to 1100 ms, past the end, so the node must have
		// stopped exactly at the rotation asked for.
		frames(2, 300);
		Matrix4 end = turnOf(new Vector3(30, 40, 50));
		// Half-way, the turn taken twice is the whole turn.
		assertArrayEquals(end.toArray(), half.multiply(half).toArray(), 1e-4f);
		assertArrayEquals(end.toArray(), turnOf(player.node(2).rotation).toArray(), 1e-4f);
	}

	/** Over its turn time, or at once when that is 0 (0 / 0 turned it to NaN). */
	@Test
	public void chaserTurnsToFaceItsTarget() throws Exception {
		for (int turn : new int[] {200, 0}) {
			// start() replaces the harness without stopping it, so the one from the previous pass
			// is stopped here.
			if (player != null) player.stop();
			// Node 2 carries tag a and targets tag b, which node 3 carries. Node 3 sits at (10, 0,
			// 10), 45 degrees between +x and +z, so node 2's forward (0, 0, 1) must end as (S, 0,
			// S).
			start(new SceneWriter().add(mesh(2, ZERO, false, chaser(1, "a", "b", turn), SQUARE))
					.add(mesh(3, new float[] {10, 0, 10}, false, chaser(0, "b", "", turn), SQUARE)));
			// 300 ms in all, longer than the 200 ms turn, so both passes should have finished
			// turning.
			frames(3, 100);
			Vector3 forward = new Vector3(0, 0, 1);
			player.node(2).worldTransform.rotateVector(forward);
			assertEquals(S, forward.x, 1e-4f);
			assertEquals(S, forward.z, 1e-4f);
		}
	}

	@Test
	public void skinnedMeshBlendsItsPositionAndRotationKeys() throws Exception {
		float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
		// Position keys (time, x, y, z): rest at frame 0, 2 up at frame 10; no scale keys; rotation
		// keys (time, w, x, y, z): rest, then 90 degrees about y at frame 10. Vertex 0 follows the bone.
		SceneWriter keys = new SceneWriter().i(2).f(0, 0, 0, 0, 10, 0, 2, 0).i(0, 2).f(0, 1, 0, 0, 0, 10, S, 0, S, 0)
				.i(1).weight(0, 0, 1);
		SceneWriter skin = new SceneWriter().bone("bone", identity, identity, -1, new int[] {0}, keys)
				.meshBuffer(null, new int[] {0, 1, 2}, new SceneWriter().vertex(1, 0, 0, 0, 1, 0, -1, 0, 0)
						.vertex(0, 0, 0, 0, 1, 0, -1, 0, 0).vertex(0, 0, 1, 0, 1, 0, -1, 0, 0));
		// Bounds, frames 0..9 at 0.01 a millisecond, no ping-pong, the skinned mesh's name.
		SceneWriter anim = new SceneWriter().f(new float[6]).b(false).i(0, 0, 9).f(0.01f).u8(0).b(false).i(0).s("skin");
		start(new SceneWriter().node(SceneWriter.kind("fanm"), 2, "anim", anim, null),
				new SceneWriter().skinnedMesh("skin", 0, skin));
		frames(1, 300); // frame 3: 30% of the way, 27 degrees
		// Vertex 0 starts at (1, 0, 0). At 30% it has turned 27 degrees about y, putting cos 27
		// (about 0.891) in x and sin 27 (about 0.454) in z. It has also risen 30% of 2, which is
		// 0.6.
		Vector3 p = ((SkinnedAnimator) ((AnimatedSceneNode) player.node(2)).model).joints[0].vertices[0].position;
		assertEquals(Math.cos(Math.toRadians(27)), p.x, 1e-4);
		assertEquals(0.6f, p.y, 1e-4f);
		assertEquals(Math.sin(Math.toRadians(27)), p.z, 1e-4);
	}

	@Test
	public void nodeWithCollisionAndGravityStopsAtTheWallAndLandsOnTheFloor() throws Exception {
		float[][] floor = {{-10, 0, -10}, {-10, 0, 10}, {10, 0, 10}, {10, 0, -10}};
		// The floor is the y = 0 plane over 20 by 20; the wall is the x = 5 plane, 10 high.
		float[][] wall = {{5, 0, -10}, {5, 0, 10}, {5, 10, 10}, {5, 10, -10}};
		// Radius 1, a speed that falls towards the wall, no offset.
		SceneWriter fall = new SceneWriter().animator(103, new SceneWriter().f(1, 1, 1).f(3, -10, 0).f(ZERO).i(0, 0, 0).f(0));
		start(new SceneWriter().add(mesh(2, ZERO, true, null, floor)).add(mesh(3, ZERO, true, null, wall))
				.add(mesh(4, new float[] {0, 4, 0}, false, fall, SQUARE)));
		// 40 frames of 50 ms, 2 s of game time, enough for the fall to settle.
		frames(40, 50);
		// With radius 1 the centre halts 1 short of the wall at x 5, so at 4. It rests with its
		// radius on the floor at y 0, so at y 1.
		assertEquals(4, player.node(4).translation.x, 0.01f);
		assertEquals(1, player.node(4).translation.y, 0.01f);
	}

	/** A part without indices is skipped, in a small mesh and in one large enough for an octree (both threw). */
	@Test
	public void collisionMeshesMayHoldAPartWithoutIndices() throws Exception {
		SceneWriter floor = new SceneWriter(), wall = new SceneWriter();
		for (int c = 0; c < 4; c++) {
			// For c from 0 to 3 this gives (u, v) = (-10, -10), (-10, 10), (10, 10), (10, -10),
			// the corners of one quad in winding order.
			float u = c < 2 ? -10 : 10, v = c == 1 || c == 2 ? 10 : -10;
			floor.vertex(u, 0, v, 0, 0, 0, -1, 0, 0);
			// The wall's height runs from u + 10, so 0 to 20, inside the collider bounds.
			wall.vertex(5, u + 10, v, 0, 0, 0, -1, 0, 0);
		}
		// 51 copies of the quad's six indices, 306 in all, make 102 triangles, the large case.
		int[] quads = new int[6 * 51];
		for (int k = 0; k < quads.length; k++) quads[k] = new int[] {0, 1, 2, 0, 2, 3}[k % 6];
		SceneWriter fall = new SceneWriter().animator(103, new SceneWriter().f(1, 1, 1).f(3, -10, 0).f(ZERO).i(0, 0, 0).f(0));
		start(new SceneWriter().add(collider(2, floor, quads)).add(collider(3, wall, new int[] {0, 1, 2, 0, 2, 3}))
				.add(mesh(4, new float[] {0, 4, 0}, false, fall, SQUARE)));
		frames(40, 50);
		assertEquals(4, player.node(4).translation.x, 0.01f);
		assertEquals(1, player.node(4).translation.y, 0.01f);
	}

	/** A collision 'fmsh' at the origin: a part of the vertices without indices, then a part of them with these indices. */
	private static SceneWriter collider(int id, SceneWriter vertices, int[] indices) {
		// Min (-10, 0, -10) and max (10, 20, 10), which cover both the floor and the taller wall.
		float[] bounds = {-10, 0, -10, 10, 20, 10};
		return new SceneWriter().node(SceneWriter.kind("fmsh"), id, "node" + id, new SceneWriter().f(bounds).b(false, false, true, false)
				.begin(14).f(bounds).begin(15).f(bounds).tag(17, vertices).end().meshBuffer(null, indices, vertices).end(), null);
	}

	@Test
	public void touchPicksTheNodeUnderItWithTheCameraAwayFromTheOrigin() throws Exception {
		// The node's pixel from the camera's own matrices: x and y over depth, scaled to the view.
		start(new SceneWriter().add(camera(new float[] {10, 0, -10}, new float[] {10, 0, 0}))
				.add(mesh(2, new float[] {12, 1, 0}, false, clickTurns(), SQUARE)));
		Camera camera = player.scene().renderContext.getCamera();
		// v.z is the node's depth in front of the camera.
		Vector3 v = camera.viewMatrix.transformPoint(new Vector3(12, 1, 0));
		float x = (1 + v.x * camera.projectionMatrix.m00 / v.z) * Harness.WIDTH / 2;
		// Normalised device coordinates in -1..1 are mapped onto 800 by 480 pixels, with y flipped
		// because screen y grows downward.
		float y = (1 - v.y * camera.projectionMatrix.m11 / v.z) * Harness.HEIGHT / 2;
		// 50 pixels to the left of the node's centre, off the unit square, so nothing may turn.
		tap(x - 50, y);
		assertEquals(0, player.node(2).rotation.y, 0);
		tap(x, y);
		assertEquals(45, player.node(2).rotation.y, 0);
	}

	@Test
	public void touchHitsA2dOverlayWhereItIsDrawn() throws Exception {
		// Relative bounds x 0.5, y 0.25, width 0.25, height 0.5: pixels 400..600 x 120..360.
		SceneWriter text = new SceneWriter().i(0).b(false).f(0.5f, 0.25f, 0.25f, 0.5f).b(true).i(-1).s("", "").b(false)
				.b(false).u8(0).s("", "").i(0).b(false, false).i(0).b(false).i(0).b(false);
		start(new SceneWriter().add(camera(new float[] {0, 0, -10}, ZERO))
				.add(new SceneWriter().node(SceneWriter.kind("f2do"), 2, "label", text, clickTurns())));
		// Five pixels left of the box's left edge at 400, so a miss.
		tap(395, 300);
		assertEquals(0, player.node(2).rotation.y, 0);
		// Inside the box, just in from its top right corner (600, 120).
		tap(595, 125);
		assertEquals(45, player.node(2).rotation.y, 0);
	}

	@Test
	public void quaternionBlendTakesTheShorterArc() {
		Quaternion q = new Quaternion(), turned = new Quaternion();
		turned.setEuler(0, (float) Math.PI / 2, 0);
		// -q is the same 90 degree turn; the shorter way there is 45 degrees at half-way, not 135.
		turned.x = -turned.x;
		turned.y = -turned.y;
		turned.z = -turned.z;
		turned.w = -turned.w;
		q.interpolate(q, turned, 0.5f);
		// Compared by absolute value because q and -q are the same rotation. Half of 90 degrees is
		// 45, whose quaternion has w = cos 22.5 degrees and y = sin 22.5 degrees, which are the
		// π/8 values.
		assertEquals(Math.cos(Math.PI / 8), Math.abs(q.w), 1e-4);
		assertEquals(Math.sin(Math.PI / 8), Math.abs(q.y), 1e-4);
	}

	@Test
	public void rayThroughTheEdgeBetweenTwoTrianglesHits() {
		// SQUARE's two triangles share the diagonal from (-.5,-.5) to (.5,.5).
		Behavior square = triangles(new Triangle(v(SQUARE[0]), v(SQUARE[1]), v(SQUARE[2])),
				new Triangle(v(SQUARE[0]), v(SQUARE[2]), v(SQUARE[3])));
		// The ray runs along z through (.25, .25), which lies on the shared diagonal x = y, so it
		// touches both triangles exactly on their common edge.
		Vector3 hit = CollisionSweep.closestPointOnMesh(square, new Vector3(.25f, .25f, -1), new Vector3(.25f, .25f, 1));
		assertNotNull(hit);
		assertEquals(0, hit.z, 1e-6f);
	}

	@Test
	public void sphereMovingParallelToAPlaneItIsSunkIntoSlidesAlongIt() {
		// A single large triangle in the y = 0 plane, wide enough to stay under the sphere for its
		// whole move.
		Behavior floor = triangles(new Triangle(new Vector3(-50, 0, -50), new Vector3(-50, 0, 50), new Vector3(50, 0, 0)));
		// With the size (1, 1, 1) the sphere reaches 1 below its centre at y 0.5, so it starts 0.5
		// into the floor. A move of 2 along x, parallel to the floor, must carry it all the way.
		Vector3 end = CollisionSweep.sphereCast(floor, new Vector3(0, .5f, 0), new Vector3(1, 1, 1), new Vector3(2, 0, 0),
				null, new DoubleValue(), 0, new Vector3());
		assertEquals(2, end.x, 1e-4f);
		assertEquals(.5f, end.y, 1e-4f);
	}

	// ---- helpers ----

	private void start(SceneWriter nodes) throws Exception {
		start(nodes, null);
	}

	/** Shows a scene of nodes (redraw always, vsync off) and runs the loading frames. */
	private void start(SceneWriter nodes, SceneWriter embedded) throws Exception {
		SceneWriter doc = new SceneWriter().globalSettings("math", false, 0, null, 2, false, true)
				.free3dScene("s", 1, new SceneWriter().root("root", 1, 1, 1, 1, nodes), null, null).sceneIndex(0);
		// The two frames let the scene load before the test reads any node.
		player = new Harness(SceneWriter.file(doc, embedded)).frames(2);
	}

	/** Runs n frames, moving game time by ms before each. */
	private void frames(int n, int ms) {
		for (int i = 0; i < n; i++) {
			// Advanced before the frame, so the frame sees the new time.
			Clock.pausedTime += ms;
			player.frames(1);
		}
	}

	private void tap(float x, float y) {
		player.touch(MotionEvent.ACTION_DOWN, x, y).touch(MotionEvent.ACTION_UP, x, y);
		// One 16 ms frame lets the click action run before the caller asserts.
		frames(1, 16);
	}

	private static SceneWriter camera(float[] at, float[] target) {
		// The camera node takes id 1; the tests give their other nodes ids from 2 up.
		return new SceneWriter().node(SceneWriter.kind("fcam"), 1, "cam", at, ZERO, ONE, true, 0,
				new SceneWriter().camera(target, new float[] {0, 1, 0}, (float) Math.PI / 2, 0, 0.1f, 100, true), null);
	}

	/** A 'fmsh' node at p holding quads (corners wound clockwise seen from the front); looping makes it collision geometry. */
	private static SceneWriter mesh(int id, float[] p, boolean looping, SceneWriter more, float[]... corners) {
		SceneWriter vertices = new SceneWriter();
		// Every four corners become two triangles, six indices, so corners must come in fours. For
		// SQUARE this gives {0, 1, 2, 0, 2, 3}.
		int[] indices = new int[corners.length / 4 * 6];
		for (int k = 0; k < corners.length; k++) {
			vertices.vertex(corners[k][0], corners[k][1], corners[k][2], 0, 0, 0, -1, 0, 0);
			if (k % 4 == 0) {
				int[] quad = {k, k + 1, k + 2, k, k + 2, k + 3};
				System.arraycopy(quad, 0, indices, k / 4 * 6, 6);
			}
		}
		// Serialised first so that one flag byte can be set in the finished payload.
		byte[] payload = new SceneWriter().mesh(null, indices, vertices).toBytes();
		payload[26] = (byte) (looping ? 1 : 0); // the third flag after the 24 bytes of bounds
		return new SceneWriter().node(SceneWriter.kind("fmsh"), id, "node" + id, p, ZERO, ONE, true, 0,
				new SceneWriter().raw(payload), more);
	}

	/** Animator 113: speed 1, range 100, health 100, search range 100, turning over turn ms, no offset, clips or actions. */
	private static SceneWriter chaser(int mode, String tags, String targetTag, int turn) {
		return new SceneWriter().animator(113, new SceneWriter().i(mode).f(1, 100).b(false).i(100).s(tags, targetTag)
				.f(100).i(turn).f(ZERO).s("", "", "", "").i(0).actions(null).actions(null).actions(null).actions(null));
	}

	/** Animator 107 (click, no occlusion test) whose action sets the node's rotation to (0, 45, 0). */
	private static SceneWriter clickTurns() {
		SceneWriter set = new SceneWriter().action(2, new SceneWriter().i(0, -1).b(true).f(0, 45, 0).i(0));
		return new SceneWriter().animator(107, new SceneWriter().b(false, false).i(0).actions(set));
	}

	private static Matrix4 turnOf(Vector3 degrees) {
		Matrix4 m = new Matrix4();
		// Takes Euler angles in degrees, as the tests pass (30, 40, 50) and node rotations
		// straight in.
		m.setRotation(degrees);
		return m;
	}

	private static Vector3 v(float[] p) {
		return new Vector3(p[0], p[1], p[2]);
	}

	private static Behavior triangles(final Triangle... list) {
		return new Behavior() {
			@Override
			public void process(Matrix4 transform, ArrayList out) {
				// The transform is ignored, so the triangles are used in the coordinates given;
				// each call appends all of them to out again.
				for (Triangle t : list) out.add(t);
			}
		};
	}
}
