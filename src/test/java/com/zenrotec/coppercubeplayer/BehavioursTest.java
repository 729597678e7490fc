/*
 * Robolectric tests that build a scene in memory with SceneWriter, play it through a Harness, and
 * check what each node behaviour does to node translation, rotation, visibility, materials and the
 * active camera. play() always puts the camera CAM first, then the test's nodes, then the FLAG
 * node at (0, 50, 0). It runs two frames before the test goes on. step() advances the shared
 * Clock.pausedTime one frame at a time and returns the game time that actually passed, and the
 * assertions scale their expected motion by that value. Every test must call play() before step(),
 * at() or shown(), because they all read the shared field h.
 */
package com.zenrotec.coppercubeplayer;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.zenrotec.coppercubeplayer.SceneWriter.kind;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The node behaviours (animator tags 100-116) at work in a running scene. */
@RunWith(RobolectricTestRunner.class)
public class BehavioursTest {
	/**
	 * Node ids: FLAG is the usual target of SetFlagAction, so its visibility shows whether a
	 * trigger's actions ran. Other ids used here (4 mesh, 5 path, 6 second camera, 100 + key for
	 * buttons) must not collide with these.
	 */
	private static final int CAM = 1, A = 2, B = 3, FLAG = 9;
	/**
	 * Shared arrays passed to every writer call: O is the zero vector used for rotations and
	 * targets, ONE the unit scale.
	 */
	private static final float[] O = new float[3], ONE = {1, 1, 1};
	/**
	 * Captured when the test instance is created so tearDown can undo the pausedTime changes made
	 * by step() and redraws().
	 */
	private final int clock = Clock.pausedTime;
	private Harness h;

	@After
	public void tearDown() {
		Clock.pausedTime = clock;
		// h is still null if play() failed before the Harness was built.
		if (h != null) h.stop();
	}

	/** Plays a scene of a camera at (0,0,-10) looking at the origin (camera tags in camMore), the given nodes and a FLAG node. */
	private void play(SceneWriter camMore, SceneWriter nodes) throws Exception {
		play(camMore, nodes, null);
	}

	/** play(), with the scene file's embedded files. */
	private void play(SceneWriter camMore, SceneWriter nodes, SceneWriter files) throws Exception {
		// Camera at (0, 0, -10) aiming at O with up (0, 1, 0); camMore carries its animator tags.
		// The order camera, nodes, FLAG matters: last() expects clones made at start to follow all
		// of these under the root.
		SceneWriter all = new SceneWriter().node(kind("fcam"), CAM, "cam", new float[] {0, 0, -10}, O, ONE, true, 0,
				new SceneWriter().camera(O, new float[] {0, 1, 0}, 1, 0, 0.1f, 100, true), camMore).add(nodes).add(box(FLAG, 0, 50, 0, null));
		// The two initial frames let start-up behaviours such as the one-shot trigger (tag 116)
		// clone nodes before a test reads them.
		h = new Harness(SceneWriter.file(new SceneWriter().globalSettings("t", false, 0, null, 2, false, false)
				.free3dScene("s", 1, new SceneWriter().root("root", 1, 1, 1, 1, all), null, null).sceneIndex(0), files)).frames(2);
	}

	/** A node 'fbll' with bounds -1..1 at (x, y, z), named "n" + id. */
	private static SceneWriter box(int id, float x, float y, float z, SceneWriter more) {
		// The first six floats are the min and max corners, giving the -1..1 box that click and
		// proximity tests hit.
		return new SceneWriter().node(kind("fbll"), id, "n" + id, new float[] {x, y, z}, O, ONE, true, 0,
				new SceneWriter().f(-1, -1, -1, 1, 1, 1, 2, 2).u8(0), more);
	}

	private static SceneWriter tag(int id, SceneWriter fields) {
		// The animator id is the behaviour tag, for example 100 for rotation or 113 for the
		// chaser.
		return new SceneWriter().animator(id, fields);
	}

	/** An action list with one SetFlagAction (mode 0 hide, 1 show, 2 toggle) on target (-1: the node it runs on). */
	private static SceneWriter flag(int mode, int target) {
		// The boolean written is true only for target -1, which makes the action apply to the node
		// that runs it instead of a fixed id.
		return new SceneWriter().actions(new SceneWriter().action(0, new SceneWriter().i(mode, target).b(target == -1).i(0)));
	}

	/** An on-screen button ('f2dm', mode 1) sending key, 50x50 at (x, 400). */
	private static SceneWriter button(int key, int x) {
		// The id is 100 + key, so 'W' (87) becomes node 187, clear of the other ids.
		return new SceneWriter().node(kind("f2dm"), 100 + key, "k" + key, new SceneWriter().i(0).b(true).i(x, 400, 50, 50)
				.b(false).i(0).s("", "").b(false).s("").i(1, key), null);
	}

	/** Presses (or releases) the button at x: the widget sees the pointer over it when drawn, then sends the key. */
	private void press(int x, boolean down) {
		// Touches the centre of the 50x50 button. Two frames are stepped because the press only
		// reaches the key handling after a frame has drawn the widget under the pointer.
		h.touch(down ? ACTION_DOWN : ACTION_UP, x + 25, 425);
		step(2, 1);
	}

	/** Runs frames, each ms of game time later (plus the real time it takes); returns the game time they took. */
	private int step(int frames, int ms) {
		// Clock.getTime() also counts real time, so the return value can be larger than frames *
		// ms. Callers use it as the elapsed time, for example step(1, 100) returns at least 100.
		int t = Clock.getTime();
		for (int i = 0; i < frames; i++) {
			Clock.pausedTime += ms;
			h.frames(1);
		}
		return Clock.getTime() - t;
	}

	private Vector3 at(int id) {
		// Returns the node's own vector. Tests read a component into a float, or copy() it, before
		// stepping if they need the old value.
		return h.node(id).translation;
	}

	private boolean shown(int id) {
		return h.node(id).visible;
	}

	// ---- jobs ----

	@Test
	public void rotationAnimatorTurnsTheNodeByItsSpeedPer10Ms() throws Exception {
		// Speed y 2 turns 2 degrees per 10 ms, so a 100 ms step adds 20 degrees; the expected
		// value is the elapsed time * 0.2.
		play(null, box(A, 0, 0, 0, tag(100, new SceneWriter().f(0, 2, 0))));
		float before = h.node(A).rotation.y;
		assertEquals(step(1, 100) * 0.2f, h.node(A).rotation.y - before, 1e-3f);
	}

	@Test
	public void pathMoverFliesStraightToTheEndAndStays() throws Exception {
		// Origin to (10, 0, 0) in 1000 ms is 0.01 units per ms. Ten more 100 ms steps take the
		// total past 1000 ms, so x must rest at exactly 10.
		play(null, box(A, 0, 0, 0, tag(101, new SceneWriter().f(0, 0, 0, 10, 0, 0).i(1000).b(false))));
		float x = at(A).x;
		assertEquals(x + step(1, 100) * 0.01f, at(A).x, 1e-4f);
		// The path lies on the x axis, so y and z stay exactly 0.
		assertEquals(0, at(A).y + at(A).z, 0);
		step(10, 100);
		assertEquals(10, at(A).x, 0);
	}

	@Test
	public void spinMoverCirclesAroundTheCentreInThePlaneAcrossItsAxis() throws Exception {
		// axis y: the circle lies in x-z; axis x (the loader's other helper axis): in y-z
		play(null, box(A, 0, 0, 0, tag(102, new SceneWriter().f(0, 0, 0, 0, 2, 0, 5, 0.002f)))
				.add(box(B, 0, 0, 0, tag(102, new SceneWriter().f(0, 0, 0, 3, 0, 0, 5, 0.002f)))));
		// Copied because at() returns the live vector. With radius 5 and 100 ms, the expected
		// chord is 10 sin(0.1), about 0.998.
		Vector3 a = at(A).copy();
		// the chord for the angle turned: 2 r sin(speed t / 2)
		assertEquals(Math.abs(10 * Math.sin(step(1, 100) * 0.001)), a.distance(at(A)), 1e-4);
		// Both nodes stay on the radius-5 circle around the origin. A (axis y) keeps y 0 and B
		// (axis x) keeps x 0.
		for (Vector3 p : new Vector3[] {at(A), at(B)}) assertEquals(5, p.length(), 1e-4f);
		assertEquals(0, at(A).y, 1e-6f);
		assertEquals(0, at(B).x, 1e-6f);
	}

	@Test
	public void pathFollowerMovesTheNodeAndAFreshCloneUnderGravity() throws Exception {
		// the scene's start clones A before A has moved
		play(null, tag(116, new SceneWriter().b(true).i(0).actions(new SceneWriter().action(22, new SceneWriter().i(A).b(false).i(0, 0))))
				.add(box(A, 0, 0, 0, tag(103, new SceneWriter().f(1, 1, 1, 0, -1, 0, 0, 0, 0).i(0, 0, 0).f(0)))));
		// Taken right after play(): the clone was made at start, while A was still at the origin.
		SceneNode clone = last();
		step(1, 100);
		float y = at(A).y;
		step(1, 100);
		// y is read after the first step and must be below 0, then drop further on the second
		// step, so the fall keeps going.
		assertTrue(at(A).y < y && y < 0);
		assertEquals(0, at(A).x + at(A).z, 0);
		// The clone got its own copy of the tag 103 behaviour, so it falls from 0 as well.
		assertTrue(clone.translation.y < 0);
	}

	/** The last node under the root: a clone. */
	private SceneNode last() {
		// A raw list. The clone is the last child because play() adds the camera, the test nodes
		// and FLAG before start actions run.
		java.util.ArrayList nodes = h.scene().rootNode.children;
		return (SceneNode) nodes.get(nodes.size() - 1);
	}

	@Test
	public void firstPersonCameraWalksWhileAKeyIsHeld() throws Exception {
		// moveSpeed 0.01/ms, turnSpeed, jumpSpeed, pitchLimit, keepHeight, flags
		play(tag(104, new SceneWriter().f(0.01f, 200, 0, 88).b(false).i(1)), button('W', 0));
		press(0, true);
		float z = at(CAM).z;
		// The expected step treats at most 250 ms per frame, so a 100 ms step at 0.01 per ms moves
		// 1 unit.
		assertEquals(z + Math.min(step(1, 100), 250) * 0.01f, at(CAM).z, 1e-4f);
		press(0, false);
		z = at(CAM).z;
		step(2, 100);
		// Once the key is released, two more frames must leave z exactly unchanged.
		assertEquals(z, at(CAM).z, 0);
	}

	@Test
	public void chaseCameraOrbitsItsTargetWhenDragged() throws Exception {
		// snapDistance 10, moveSpeed, noSlide, flags
		play(tag(105, new SceneWriter().f(10, 5).b(false).i(0)), null);
		h.touch(ACTION_DOWN, 400, 240);
		step(1, 100);
		h.touch(ACTION_MOVE, 600, 100);
		step(1, 100);
		Vector3 cam = at(CAM);
		// The orbit takes the camera off the z axis in both x and y, while snapDistance 10 keeps
		// it 10 from the origin and its target stays on the origin.
		assertTrue(cam.toString(), Math.abs(cam.x) > 1 && Math.abs(cam.y) > 1);
		assertEquals(10, cam.length(), 1e-4f);
		assertEquals(0, ((Camera) h.node(CAM)).target.length(), 0);
	}

	@Test
	public void timedAnimatorFollowsThePathFacingAlongIt() throws Exception {
		// Duration 1000, play mode 1: after 300 ms A is partway along, and it turns to face +x,
		// which is rotation y 90.
		play(null, path().add(box(A, 0, 0, 0, tag(106, pathTag(1000, 1, "")))));
		step(3, 100);
		assertTrue(at(A).x > 0 && at(A).x < 10);
		assertEquals(90, h.node(A).rotation.y, 1e-3f);
		// The total reaches at least 1400 ms, so A must sit exactly on the path's end.
		step(11, 100);
		assertEquals(10, at(A).x, 0);
	}

	/** A path 'fpth' named "path" from the origin to (10, 0, 0). */
	private static SceneWriter path() {
		// The first floats give the two end points; the list after i(0, 2) repeats them.
		return new SceneWriter().node(kind("fpth"), 5, "path", new SceneWriter().f(0, 0, 0, 10, 0, 0, 0).b(false).i(0, 2).f(0, 0, 0, 10, 0, 0), null);
	}

	/** Tag 106 fields: duration, enabled, the path, turn along it, rotation offset, play mode (1 stop at the end, 2 then switch camera), next camera, flags. */
	private static SceneWriter pathTag(int duration, int mode, String next) {
		// Enabled and turning along the path, with a zero rotation offset; next names the camera
		// used by mode 2.
		return new SceneWriter().i(duration).b(true).s("path").b(true).f(0, 0, 0).u8(mode).s(next).i(0);
	}

	@Test
	public void clickTriggerRunsItsActionsWhenTheNodeIsTouchedAlsoOnAClone() throws Exception {
		// the click hides node A by id; the clone made at start hides itself (the id is remapped)
		play(null, box(A, 0, 0, 0, tag(107, new SceneWriter().b(false, false).i(0).add(flag(0, A)))
				.add(tag(116, new SceneWriter().b(true).i(0).actions(new SceneWriter().action(22, new SceneWriter().i(-1).b(true).i(0, 0)))))));
		SceneNode clone = last();
		assertNotEquals(A, clone.id);
		// (10, 10) is a screen corner away from the box, so nothing may hide.
		h.touch(ACTION_DOWN, 10, 10).touch(ACTION_UP, 10, 10);
		step(1, 10);
		assertTrue(shown(A) && clone.visible);
		// The screen centre is on the origin, where both A and its clone sit, so one click hits
		// both.
		h.touch(ACTION_DOWN, 400, 240).touch(ACTION_UP, 400, 240);
		step(1, 10);
		assertFalse(shown(A) || clone.visible);
	}

	@Test
	public void proximityTriggerFiresWhenTheNodeComesNearTheCamera() throws Exception {
		// A flies from z 10 to the camera at z -10 in 2 s; radius 5
		play(null, box(A, 0, 0, 10, tag(101, new SceneWriter().f(0, 0, 10, 0, 0, -10).i(2000).b(false))
				.add(tag(108, new SceneWriter().i(0, 0).f(5).i(-1, 0).add(flag(0, FLAG))))));
		// Flying 20 units in 2000 ms is 0.01 per ms. A enters the radius 5 around the camera at z
		// -5, after 1500 ms, which comes before the 2500 ms stepped.
		assertTrue(shown(FLAG));
		step(25, 100);
		assertFalse(shown(FLAG));
	}

	@Test
	public void materialCyclerShowsItsTexturesInTurn() throws Exception {
		// all materials, a second a frame, no loop: the last one stays; B loops
		SceneWriter frames = new SceneWriter().i(2).s("a.png", "b.png");
		play(null, box(A, 0, 0, 0, tag(109, new SceneWriter().i(0, 1000, 0).b(false).add(frames)))
				.add(box(B, 0, 0, 0, tag(109, new SceneWriter().i(0, 1000, 0).b(true).add(frames)))));
		// The first texture is shown from start. After 1000 ms A switches to b.png and stays there
		// since it does not loop, while B wraps back to a.png.
		assertEquals("a.png", h.node(A).getMaterial(0).texture.name);
		step(1, 1000);
		assertEquals("b.png", h.node(A).getMaterial(0).texture.name);
		step(1, 1000);
		assertEquals("b.png", h.node(A).getMaterial(0).texture.name);
		assertEquals("a.png", h.node(B).getMaterial(0).texture.name);
	}

	@Test
	public void pointerOverTriggerRunsOnEnterAndOnLeave() throws Exception {
		// Two action lists: the first (hide FLAG) runs on enter, the second (show FLAG) on leave.
		play(null, box(A, 0, 0, 0, tag(110, new SceneWriter().b(false, false).i(0).add(flag(0, FLAG)).add(flag(1, FLAG)))));
		h.touch(ACTION_DOWN, 400, 240);
		// Over 100 ms of real time passes before the frame, time that Clock.getTime() also counts.
		Thread.sleep(110);
		step(1, 10);
		assertFalse(shown(FLAG));
		h.touch(ACTION_MOVE, 10, 10);
		Thread.sleep(110);
		step(1, 10);
		assertTrue(shown(FLAG));
	}

	@Test
	public void intervalTriggerRunsItsActionsEveryInterval() throws Exception {
		// Interval 500 ms, toggling FLAG. After a 510 ms wait one frame hides it, the next frame
		// 10 ms later must not toggle again, and another 510 ms toggles it back on.
		play(null, box(A, 0, 0, 0, tag(111, new SceneWriter().i(500, 0).add(flag(2, FLAG)))));
		Thread.sleep(510);
		step(1, 10);
		assertFalse(shown(FLAG));
		step(1, 10);
		assertFalse(shown(FLAG));
		Thread.sleep(510);
		step(1, 10);
		assertTrue(shown(FLAG));
	}

	@Test
	public void keyTapTriggerRunsItsActionsOnTheKey() throws Exception {
		// phase 0 (down), key K, no repeat
		play(null, button('K', 0).add(box(A, 0, 0, 0, tag(112, new SceneWriter().i(0, 'K').b(false).i(0).add(flag(0, FLAG))))));
		// A frame with no key held must leave FLAG shown; only the press hides it.
		step(1, 10);
		assertTrue(shown(FLAG));
		press(0, true);
		assertFalse(shown(FLAG));
	}

	@Test
	public void chaserRunsToItsTargetAttacksAndKillsIt() throws Exception {
		// A: chase, 20 units/s, range 100, looks for "enemy"; halfway through its attack it shoots (radius 10, damage 100).
		SceneWriter shoot = new SceneWriter().actions(new SceneWriter().action(13, new SceneWriter().i(0, 100).f(0).i(-1).f(10).i(0)));
		// A chases at 20 units/s toward B, tagged "enemy" 30 units away. B has health 50, so the
		// 100-damage shot kills it, and B's own list hides B.
		play(null, box(A, 0, 0, 0, tag(113, chaser(1, 20, 100, "", "enemy").add(shoot).i(0, 0, 0)))
				.add(box(B, 30, 0, 0, tag(113, chaser(0, 0, 0, "enemy", "").i(0, 0, 0).add(flag(0, -1))))));
		step(5, 100);
		// After 500 ms A has left the origin but is not yet on B.
		assertTrue(at(A).x > 0 && at(A).x < 27);
		step(40, 100);
		assertFalse(shown(B));
		assertFalse(((Chaser) h.node(B).getComponent(Chaser.class)).isAlive());
		// A ends within 3 units of B's spot, close enough to attack.
		assertEquals(30, at(A).x, 3);
	}

	/** Chaser fields up to its first action list: mode, speed, range, keepHeight, health 50, tags, targetTag, searchRange, turnDuration, offset, animations. */
	private static SceneWriter chaser(int mode, float speed, float range, String tags, String targetTag) {
		// Health is fixed at 50, below the 100 damage the chaser tests deal.
		return new SceneWriter().i(mode).f(speed, range).b(false).i(50).s(tags, targetTag).f(100).i(100).f(0, 0, 0).s("", "", "", "").i(0);
	}

	@Test
	public void targetFollowKeepsTheCameraBehindItsMovingTarget() throws Exception {
		// target A, offset, mode 2 (chase), max speed, height offset, flags
		play(tag(114, new SceneWriter().i(A).f(0, 0, 0).i(2).f(15, 0).i(0)),
				box(A, 0, 0, 0, tag(101, new SceneWriter().f(0, 0, 0, 10, 0, 0).i(500).b(false))));
		// The mover reaches x 10 at 500 ms. By 800 ms the camera keeps its start offset (0, 0,
		// -10) from A and aims at (10, 1, 0).
		step(8, 100);
		assertEquals(10, at(A).x, 0);
		assertEquals(10, at(CAM).x, 1e-4f);
		assertEquals(-10, at(CAM).z, 1e-4f);
		Vector3 look = ((Camera) h.node(CAM)).target;
		assertTrue(look.toString(), look.isEqualTo(new Vector3(10, 1, 0)));
	}

	@Test
	public void walkControllerWalksAndTurnsTheNodeByKeys() throws Exception {
		// walk 0.01/ms, run, turn 90/s, jump, rotation offset, four animations, flags
		play(null, button('W', 0).add(button('D', 100)).add(box(A, 0, 0, 0,
				tag(115, new SceneWriter().i(0).f(0.01f, 0.02f, 90, 0, 0, 0, 0).s("", "", "", "").i(0)))));
		// Holding 'W' walks A along +z; holding 'D' on the second button turns it.
		press(0, true);
		float z = at(A).z;
		assertEquals(z + Math.min(step(1, 100), 250) * 0.01f, at(A).z, 1e-4f);
		press(0, false);
		press(100, true);
		float turn = h.node(A).rotation.y;
		// 90 degrees per second is 0.09 per ms, so 100 ms turns 9 degrees.
		assertEquals(turn + Math.min(step(1, 100), 250) * 0.09f, h.node(A).rotation.y, 1e-3f);
	}

	@Test
	public void oneShotTriggerRunsItsActionsOnlyOnce() throws Exception {
		// on the scene's root (a tag among the root's children)
		play(null, tag(116, new SceneWriter().b(true).i(0).add(flag(2, FLAG))));
		// One toggle leaves FLAG hidden.
		step(3, 10);
		assertFalse(shown(FLAG));
	}

	// ---- branches ----

	/** In redraw-on-change mode, whether the second of two frames 100 ms apart is drawn (the first after a still one always is). */
	private boolean redraws() {
		// Mode 1 draws only when something changed. updateFrame() returns whether it drew, and the
		// loop keeps the second result.
		SceneManager scene = h.scene().renderContext;
		scene.setMode(1);
		boolean drawn = true;
		for (int i = 0; i < 2; i++) {
			Clock.pausedTime += 100;
			drawn = scene.updateFrame(h.gl);
		}
		return drawn;
	}

	/** A chaser stepping toward the target it faces and a falling node said nothing changed; a follower at rest said it had. */
	@Test
	public void behavioursReportWhetherTheyMovedTheirNode() throws Exception {
		// the shot's radius 10 keeps the chaser moving to its target 50 away
		SceneWriter shoot = new SceneWriter().actions(new SceneWriter().action(13, new SceneWriter().i(0, 100).f(0).i(-1).f(10).i(0)));
		// The first scene is a chaser with a live target 50 away, still stepping toward it after
		// 500 ms, so frames keep being drawn.
		play(null, box(A, 0, 0, 0, tag(113, chaser(1, 20, 100, "", "enemy").add(shoot).i(0, 0, 0)))
				.add(box(B, 50, 0, 0, tag(113, chaser(0, 0, 0, "enemy", "").i(0, 0, 0, 0)))));
		step(5, 100);
		assertTrue(redraws());
		// Stopped before each new play(), because play() replaces h and tearDown stops only the
		// last one.
		h.stop();
		// Gravity -1 in y keeps the node falling, so it redraws.
		play(null, box(A, 0, 0, 0, tag(103, new SceneWriter().f(1, 1, 1, 0, -1, 0, 0, 0, 0).i(0, 0, 0).f(0))));
		assertTrue(redraws());
		h.stop();
		// Zero gravity leaves the node at rest, so the second frame is skipped.
		play(null, box(A, 0, 0, 0, tag(103, new SceneWriter().f(1, 1, 1, 0, 0, 0, 0, 0, 0).i(0, 0, 0).f(0))));
		assertFalse(redraws());
	}

	/** A wall between a chaser's clone and its target keeps it from attacking (the clone lost the collision geometry). */
	@Test
	public void clonedChaserDoesNotAttackThroughAWall() throws Exception {
		SceneWriter wall = new SceneWriter();
		// Four corners on the plane x = 15, spanning -10..10 in y and z, between A at 0 and B at
		// 30.
		for (int c = 0; c < 4; c++) wall.vertex(15, c < 2 ? -10 : 10, c == 1 || c == 2 ? 10 : -10, -1, 0, 0, -1, 0, 0);
		float[] bounds = {15, -10, -10, 15, 10, 10};
		// The start trigger clones A, clone included, before the wall, A and B are added.
		play(null, tag(116, new SceneWriter().b(true).i(0).actions(new SceneWriter().action(22, new SceneWriter().i(A).b(false).i(0, 0))))
				.add(new SceneWriter().node(kind("fmsh"), 4, "wall", new SceneWriter().f(bounds).b(false, false, true, false).begin(14).f(bounds)
						.meshBuffer(null, new int[] {0, 2, 1, 0, 3, 2}, wall).end(), null))
				.add(box(A, 0, 0, 0, tag(113, chaser(1, 20, 100, "", "enemy").add(flag(0, FLAG)).i(0, 0, 0))))
				.add(box(B, 30, 0, 0, tag(113, chaser(0, 0, 0, "enemy", "").i(0, 0, 0, 0)))));
		step(5, 100);
		// The attack's list would hide FLAG, so FLAG still shown means neither chaser attacked
		// through the wall.
		assertTrue(shown(FLAG));
		// Both A and its clone still moved toward B.
		assertTrue(at(A).x > 0 && last().translation.x > 0);
	}

	/** Space plays the jump clip of a node with a path follower (it played the run clip). */
	@Test
	public void walkControllerPlaysTheJumpClipOnSpace() throws Exception {
		// Identity 4x4 matrix, used for both bone matrices.
		float[] i4 = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
		// Two tracks: run on frames 10..30 and jump on 40..60.
		SceneWriter mesh = new SceneWriter().skinnedMesh("m", 0.75f, new SceneWriter().bone("b", i4, i4, -1, new int[] {0},
				new SceneWriter().i(2).f(0, 0, 0, 0, 100, 0, 0, 0).i(0, 0, 0)).meshBuffer(null, new int[0], new SceneWriter())
				.track("run", 10, 30, 0.5f).track("jump", 40, 60, 0.5f));
		// walk, run, turn, jump 1, rotation offset; idle, walk, jump, run clips
		SceneWriter walk = tag(115, new SceneWriter().i(0).f(0.01f, 0.02f, 90, 1, 0, 0, 0).s("", "", "jump", "run").i(0));
		// An animated node using mesh "m", with the walk controller plus a tag 103 behaviour added
		// to the same list.
		play(null, button(' ', 0).add(new SceneWriter().node(kind("fanm"), A, "a", new SceneWriter().f(new float[6]).b(false).i(0, 5, 20)
				.f(0.25f).u8(0).b(false).i(0).s("m"), walk.add(tag(103, new SceneWriter().f(1, 1, 1, 0, 0, 0, 0, 0, 0).i(0, 0, 0).f(0))))), mesh);
		press(0, true);
		AnimatedSceneNode node = (AnimatedSceneNode) h.node(A);
		// After space the node's frame range is the jump track, 40..60.
		assertArrayEquals(new float[] {40, 60}, new float[] {node.startFrame, node.endFrame}, 0);
	}

	@Test
	public void firstPersonCameraJumpsByPushForceFromTheGround() throws Exception {
		// a collision floor ('fmsh', third flag set) at y -3: the camera (radius 0.5) falls onto it, then space jumps
		SceneWriter quad = new SceneWriter();
		// A 100x100 quad at y -3 with normal (0, 1, 0).
		for (int c = 0; c < 4; c++) quad.vertex(c < 2 ? -50 : 50, -3, c == 1 || c == 2 ? 50 : -50, 0, 1, 0, -1, 0, 0);
		SceneWriter floor = new SceneWriter().node(kind("fmsh"), 4, "floor", new SceneWriter().f(-50, -3, -50, 50, -3, 50)
				.b(false, false, true, false).begin(14).f(-50, -3, -50, 50, -3, 50).meshBuffer(null, new int[] {0, 1, 2, 0, 2, 3}, quad).end(), null);
		play(tag(104, new SceneWriter().f(0.01f, 200, 1, 88).b(false).i(1))
				.add(tag(103, new SceneWriter().f(0.5f, 0.5f, 0.5f, 0, -1, 0, 0, 0, 0).i(0, 0, 0).f(0))), floor.add(button(' ', 0)));
		step(5, 100);
		// The camera's radius 0.5 rests it on the floor at -3 + 0.5 = -2.5.
		assertEquals(-2.5f, at(CAM).y, 1e-3f);
		press(0, true);
		step(1, 100);
		// Within 100 ms the jump lifts the camera from -2.5 to above 0.
		assertTrue(at(CAM).y > 0);
	}

	@Test
	public void timedAnimatorTakesTheActiveCameraAlongThePathThenSwitchesToTheNext() throws Exception {
		// A 500 ms trip with play mode 2, then a switch to "cam2" (id 6).
		play(tag(106, pathTag(500, 2, "cam2")), path().add(new SceneWriter().node(kind("fcam"), 6, "cam2",
				new SceneWriter().camera(O, new float[] {0, 1, 0}, 1, 0, 0.1f, 100, false), null)));
		step(3, 100);
		Camera cam = (Camera) h.node(CAM);
		assertTrue(at(CAM).x > 0 && at(CAM).x < 10);
		// While on the path the camera aims 100 units ahead along +x.
		assertEquals(at(CAM).x + 100, cam.target.x, 1e-3f);
		step(5, 100);
		// By 800 ms the path is done and the scene's active camera is cam2.
		assertSame(h.node(6), h.scene().renderContext.getCamera());
	}

	@Test
	public void keyTapTriggerCanFireOnTheReleaseOrOnTouches() throws Exception {
		// A: key K, phase 1 (up); B: key code 1 (the pointer), phase 0
		play(null, button('K', 0).add(box(A, 0, 0, 0, tag(112, new SceneWriter().i(1, 'K').b(false).i(0).add(flag(0, FLAG)))))
				.add(box(B, 0, 0, 0, tag(112, new SceneWriter().i(0, 1).b(false).i(0).add(flag(0, -1))))));
		// On key down, A's release trigger has not fired yet, while B (key code 1) fires on the
		// touch and hides itself.
		press(0, true);
		assertTrue(shown(FLAG));
		assertFalse(shown(B));
		press(0, false);
		assertFalse(shown(FLAG));
	}

	@Test
	public void walkControllerWithOwnerOnlyMovesOnlyTheNodeTheCameraFollows() throws Exception {
		// The last int 1 limits the controller to the node the camera follows.
		SceneWriter walk = tag(115, new SceneWriter().i(0).f(0.01f, 0.02f, 90, 0, 0, 0, 0).s("", "", "", "").i(1));
		// The camera's tag 114 follows A, so only A moves on 'W', and B, using the same tag, stays
		// at z 0.
		play(tag(114, new SceneWriter().i(A).f(0, 0, 0).i(0).f(15, 0).i(0)), button('W', 0).add(box(A, 0, 0, 0, walk)).add(box(B, 5, 0, 0, walk)));
		press(0, true);
		step(1, 100);
		assertTrue(at(A).z > 0);
		assertEquals(0, at(B).z, 0);
	}

	@Test
	public void walkControllerWithInertiaSlidesOnAfterTheKeyIsReleased() throws Exception {
		// acceleration 10/s, friction 2/s
		play(null, button('W', 0).add(box(A, 0, 0, 0, tag(115, new SceneWriter().i(0).f(0.01f, 0.02f, 90, 0, 0, 0, 0).s("", "", "", "").i(2).f(10, 2)))));
		// The list after i(2) holds acceleration 10 and friction 2.
		press(0, true);
		step(2, 100);
		press(0, false);
		float z = at(A).z;
		// After release A keeps sliding forward, and 600 ms later it has come to rest.
		step(1, 100);
		assertTrue(at(A).z > z);
		step(6, 100);
		z = at(A).z;
		step(1, 100);
		assertEquals(z, at(A).z, 0);
	}

	@Test
	public void proximityTriggerOnLeavingAndWithANodeAsTarget() throws Exception {
		// edge mode 1 (leave), target B by id, radius 5; B flies away from A
		play(null, box(A, 0, 0, 0, tag(108, new SceneWriter().i(1, 1).f(5).i(B, 0).add(flag(0, FLAG))))
				.add(box(B, 0, 0, 0, tag(101, new SceneWriter().f(0, 0, 0, 10, 0, 0).i(1000).b(false)))));
		// B moves 0.01 per ms away from A. It stays inside radius 5 at 100 ms and has left it by
		// 1100 ms.
		step(1, 100);
		assertTrue(shown(FLAG));
		step(10, 100);
		assertFalse(shown(FLAG));
	}

	@Test
	public void pathMoverWithPingPongStartsOverAfterItsSteps() throws Exception {
		// Ping-pong is on, so the node reverses at the end.
		play(null, box(A, 0, 0, 0, tag(101, new SceneWriter().f(0, 0, 0, 10, 0, 0).i(1000).b(true))));
		int t = 0;
		while (t < 1000) t += step(1, 100);
		assertTrue(at(A).x < 10);
	}

	@Test
	public void chaseCameraWithSmoothingDriftsOnAfterTheDragAndWithZoomEasesItsView() throws Exception {
		// flags 2: damping 1000; flags 4: zoom 20..40 degrees, step 1 (the view starts at 57)
		play(tag(105, new SceneWriter().f(10, 5).b(false).i(6).f(1000, 20, 40, 1)), null);
		// Flags 6 turn on both the damping (2) and the zoom (4) options.
		h.touch(ACTION_DOWN, 400, 240);
		step(1, 100);
		h.touch(ACTION_MOVE, 600, 240);
		step(1, 100);
		float x = at(CAM).x;
		step(1, 100);
		// With no further input, x still changes by more than 0.1 in the next frame.
		assertNotEquals(x, at(CAM).x, 0.1f);
		step(20, 10);
		// fieldOfView is in radians; times 57.29578 gives degrees, eased to the 40-degree limit
		// within 1.
		assertEquals(40, ((Camera) h.node(CAM)).fieldOfView * 57.29578f, 1);
	}

	@Test
	public void clickTriggerOnA2dElementFiresInsideItsRectangle() throws Exception {
		// 'f2do' at (0, 0, 100, 50), no text
		play(null, new SceneWriter().node(kind("f2do"), A, "text", new SceneWriter().i(0).b(true).i(0, 0, 100, 50).b(false).i(0).s("", "")
				.b(false, false).u8(0).s("", "").i(0).b(false, false).i(0).b(false).i(0).b(false), tag(107, new SceneWriter().b(false, false).i(0).add(flag(0, FLAG)))));
		// (150, 40) lies outside the 100x50 rectangle, so FLAG stays; (90, 40) lies inside and
		// hides it.
		h.touch(ACTION_DOWN, 150, 40).touch(ACTION_UP, 150, 40);
		step(1, 10);
		assertTrue(shown(FLAG));
		h.touch(ACTION_DOWN, 90, 40).touch(ACTION_UP, 90, 40);
		step(1, 10);
		assertFalse(shown(FLAG));
	}

	@Test
	public void unknownAnimatorTagsAreSkipped() throws Exception {
		// Tag 150 with three ints is not a known behaviour. Its fields are skipped so the
		// following tag 100 is still read and turns the node.
		play(null, box(A, 0, 0, 0, tag(150, new SceneWriter().i(7, 7, 7)).add(tag(100, new SceneWriter().f(0, 2, 0)))));
		float before = h.node(A).rotation.y;
		step(1, 100);
		// The 1-degree delta requires a real turn; 100 ms at speed 2 gives about 20 degrees.
		assertNotEquals(before, h.node(A).rotation.y, 1);
	}
}
