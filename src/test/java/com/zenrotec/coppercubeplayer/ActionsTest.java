/*
 * Robolectric tests that build scene files in memory with SceneWriter, play them through Harness,
 * and check what each action does to nodes, variables, sounds, intents and the activity. Each test
 * puts nodes and an action list under a one-shot or tap trigger, and play shows two frames so that
 * one-shot actions have already run when the asserts start. Game time is frozen in holdTime and
 * restored in stop, so movers and timers advance only when later adds milliseconds and draws a
 * frame on its own thread. The helper builders write each action's fields in order, so their i, f,
 * b and s sequences must follow the layout the player reads.
 */
package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/**
 * The actions of the scene file, each fired in a running scene by a one-shot (116) or a tap (112)
 * trigger. Game time is held still (Clock.pauseDepth) and moved on by later(ms).
 */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
	/**
	 * Node kind code from SceneWriter.kind, used by cam to write camera nodes.
	 */
	private static final int CAM = SceneWriter.kind("fcam");
	/**
	 * Identity 4x4 matrix, used for the bone matrices in the skinned mesh test.
	 */
	private static final float[] I4 = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
	/**
	 * JUnit creates a new instance for each test, so these capture the Clock values before
	 * holdTime changes them, and stop puts them back.
	 */
	private final int depth = Clock.pauseDepth, paused = Clock.pausedTime;
	private Harness h;

	@Before
	public void holdTime() {
		// Time is frozen at 1000 ms; only later moves pausedTime on.
		Clock.pauseDepth = 1;
		Clock.pausedTime = 1000;
	}

	@After
	public void stop() {
		Clock.pauseDepth = depth;
		Clock.pausedTime = paused;
		h.stop();
	}

	private static SceneWriter w() { return new SceneWriter(); }

	/** A scene with camera 1 at (0,0,-10) looking at the origin, then nodes. */
	private static SceneWriter scene(String name, SceneWriter nodes) {
		// Camera 1 is always the first child of the root, so the nodes the tests add use ids from
		// 2.
		return w().free3dScene(name, 1, w().root("root", 1, 1, 1, 1, cam(1, true).add(nodes)), null, null);
	}

	private static SceneWriter cam(int id, boolean enabled) {
		// Camera 1 is written with enabled true and the extra test cameras with false, so camera 1
		// stays in use until an action switches it.
		return w().node(CAM, id, "c" + id, new float[] {0, 0, -10}, new float[3], new float[] {1, 1, 1}, true, 0,
				w().camera(new float[3], new float[] {0, 1, 0}, 1, 0, 0.1f, 100, enabled), null);
	}

	/** Shows the first of the scenes (two frames). */
	private Harness play(SceneWriter embedded, SceneWriter... scenes) throws Exception {
		// Scene index 0 makes the first scene listed the one that is shown; embedded carries
		// files, such as sounds or skinned meshes, that scenes name.
		SceneWriter doc = w().globalSettings("t", false, 0, null, 1, false, false);
		for (SceneWriter s : scenes) doc.add(s);
		h = new Harness(SceneWriter.file(doc.sceneIndex(0), embedded));
		// Two frames are drawn so that one-shot triggers have fired and their immediate effects
		// are visible.
		return h.frames(2);
	}

	private Harness play(SceneWriter nodes) throws Exception { return play(null, scene("s", nodes)); }

	/** A mesh node at (id,0,0) with one empty part and its material. */
	private static SceneWriter box(int id, boolean visible, SceneWriter more) {
		// The x position equals the id, so box(3) starts at (3,0,0); many asserts rely on this.
		return w().node(SceneWriter.kind("fmsh"), id, "n" + id, new float[] {id, 0, 0}, new float[3], new float[] {1, 1, 1},
				visible, 0, w().mesh(w().material(0, null, null, 0), new int[0], w()), more);
	}

	private static SceneWriter box(int id) { return box(id, true, null); }

	/** A 2D text node. */
	private static SceneWriter text(int id) {
		// Fields follow the 2D text node layout; the tests only rely on its id, and they change
		// its text and image through actions.
		return w().node(SceneWriter.kind("f2do"), id, "t" + id, w().i(0).b(false).f(0, 0, 0.5f, 0.2f).b(false).i(0)
				.s("", "").b(false).b(true).u8(0).s("", "").i(-1).b(false, false).i(0).b(false).i(0).b(false), null);
	}

	/** A box of edge 2 ('fdyt') at (x,0,z) with a standing Chaser of health 100. */
	private static SceneWriter target(int id, float x, float z) {
		// Bounds are -1..1 on each axis, and the last four floats of the column-major transform
		// place the box at (x, 0, z); the animator of type 113 carries the Chaser with health 100.
		return w().node(SceneWriter.kind("fdyt"), id, "target" + id, w().f(-1, -1, -1, 1, 1, 1).f(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, 0, z, 1),
				w().animator(113, w().i(0).f(0, 0).b(false).i(100).s("", "").f(0).i(0).f(0, 0, 0).s("", "", "", "").i(0, 0, 0, 0, 0)));
	}

	private static SceneWriter list(SceneWriter... actions) {
		SceneWriter l = w();
		for (SceneWriter a : actions) l.add(a);
		return w().actions(l);
	}

	/**
	 * The actions in the list run in order within one frame, so later ones see earlier effects;
	 * two add turns of 30 give 60.
	 */
	static SceneWriter once(SceneWriter... actions) { return w().animator(116, w().b(true).i(0).add(list(actions))); }

	/** Runs the actions on a pointer press (key code 1). */
	static SceneWriter onTap(SceneWriter... actions) { return w().animator(112, w().i(0, 1).b(false).i(0).add(list(actions))); }

	static SceneWriter act(int type, SceneWriter fields) { return w().action(type, fields); }

	/**
	 * Visibility action: mode 0 hides, 1 shows and 2 toggles, while other modes leave the node as
	 * it is.
	 */
	private static SceneWriter flag(int mode, int target, boolean self) { return act(0, w().i(mode, target).b(self).i(0)); }

	private static SceneWriter move(int mode, int target, boolean self, float x, float y, float z, int duration) {
		// A duration above 0 makes the move animated over that many ms; 0 places the node at once.
		return act(1, w().i(mode, target).b(self).f(x, y, z).b(duration > 0).i(duration, 0));
	}

	private static SceneWriter turn(int mode, int target, boolean self, float y, int blend) {
		// A blend above 0 turns the node over blend ms through a RotationAnimator instead of
		// setting the angle at once.
		SceneWriter f = w().i(mode, target).b(self).f(0, y, 0);
		return act(2, blend > 0 ? f.i(1, blend) : f.i(0));
	}

	/**
	 * The value is (x, 2, 2), so mode 0 with x = 2 sets (2,2,2) and mode 1 with x = 1 adds to
	 * (1,1,1), giving (2,3,3).
	 */
	private static SceneWriter scale(int mode, int target, boolean self, float x) { return act(3, w().i(mode, target).b(self).f(x, 2, 2).i(0)); }

	private static SceneWriter texture(int mode, int target, boolean self, int layer) {
		SceneWriter f = w().i(mode, target).b(self).s("a.png");
		// Only mode 1 carries a layer index; mode 0 applies the image to every material.
		return act(4, (mode == 1 ? f.i(layer) : f).i(0));
	}

	private static SceneWriter look(int mode, int target, float x, float y, float z, int duration, int other) {
		SceneWriter f = w().i(mode, target).b(false).f(x, y, z).b(duration > 0).i(duration);
		// A negative other writes no reference node; otherwise 1 is written followed by the node
		// id.
		return act(12, other < 0 ? f.i(0) : f.i(1, other));
	}

	/**
	 * op chooses the operation, and mode chooses whether operand is a literal (0) or the name of
	 * another variable (1).
	 */
	private static SceneWriter calc(String var, int op, int mode, String operand) { return act(16, w().i(0).s(var).i(op, mode).s(operand)); }

	private static SceneWriter test(String var, int op, int mode, String value, String setsVar) {
		return act(17, w().i(0).s(var).i(op, mode).s(value).add(list(calc(setsVar, 0, 0, "y"))));
	}

	/**
	 * Returns null when findOrCreate returns no stat, which is how a variable that was never set
	 * reads here.
	 */
	private static String var(String name) {
		GameStat stat = GameStat.findOrCreate(name, false, null);
		return stat == null ? null : stat.getStringValue();
	}

	/** Moves game time on, then runs one frame on a thread of its own, as the GL thread does; the frame must end. */
	private void later(int ms) throws InterruptedException {
		// Advances the frozen clock by ms and draws exactly one frame, so a timed effect shows on
		// the first frame whose time passes its end.
		Clock.pausedTime += ms;
		// The frame runs on its own daemon thread with a 20 s join, so a frame that never returns
		// fails the test instead of hanging the run.
		Thread gl = new Thread(() -> h.gl.onDrawFrame(null));
		gl.setDaemon(true);
		gl.start();
		gl.join(20000);
		assertFalse("the frame never ended", gl.isAlive());
		// Runs whatever the frame posted to the main looper before the asserts read state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pointer down at (1,1) followed by one frame, which fires onTap triggers.
	 */
	private void tap() { h.touch(MotionEvent.ACTION_DOWN, 1, 1).frames(1); }

	/**
	 * First material of the node's mesh, where texture actions show their result.
	 */
	private RenderState mat(int id) { return h.node(id).getMaterial(0); }

	/**
	 * Clones and projectiles are appended at the end of the root's children.
	 */
	private SceneNode lastChild() {
		ArrayList children = h.scene().rootNode.children;
		return (SceneNode) children.get(children.size() - 1);
	}

	private static void vec(Vector3 v, float x, float y, float z) {
		// A tolerance of 0.01 absorbs float error from rotation and interpolation.
		assertArrayEquals(new float[] {x, y, z}, new float[] {v.x, v.y, v.z}, 0.01f);
	}

	// ---- one test a job ----

	@Test
	public void visibilityActionHidesShowsAndToggles() throws Exception {
		// Boxes 3 and 5 start hidden; mode 7 is not a known mode, so node 6 keeps its visibility.
		play(once(flag(0, 2, false), flag(1, 3, false), flag(2, 4, false), flag(2, 5, false), flag(7, 6, false))
				.add(box(2)).add(box(3, false, null)).add(box(4)).add(box(5, false, null)).add(box(6)));
		assertFalse(h.node(2).visible);
		assertTrue(h.node(3).visible);
		assertFalse(h.node(4).visible);
		assertTrue(h.node(5).visible);
		assertTrue("unknown mode", h.node(6).visible);
	}

	/** The mover must remove itself when done (it used to add itself again and the frame never ended). */
	@Test
	public void animatedPositionActionMovesOverItsDurationThenRemovesItsMover() throws Exception {
		play(once(move(0, 2, false, 0, 0, 5, 100)).add(box(2)));
		// Over 100 ms from (2,0,0) to (0,0,5): at 50 ms it is halfway at (1,0,2.5), and at 150 ms
		// it has arrived with its mover component gone.
		vec(h.node(2).translation, 2, 0, 0);
		later(50);
		vec(h.node(2).translation, 1, 0, 2.5f);
		later(100);
		vec(h.node(2).translation, 0, 0, 5);
		assertTrue(h.node(2).components.isEmpty());
	}

	@Test
	public void rotationActionSetsAndAdds() throws Exception {
		// The two add turns on node 3 run in the same frame and sum to 60.
		play(once(turn(0, 2, false, 90, 0), turn(1, 3, false, 30, 0), turn(1, 3, false, 30, 0)).add(box(2)).add(box(3)));
		vec(h.node(2).rotation, 0, 90, 0);
		vec(h.node(3).rotation, 0, 60, 0);
	}

	@Test
	public void blendedRotationActionTurnsThroughARotationAnimator() throws Exception {
		// A 1000 ms blend to 90 degrees is at 45 after 500 ms; after 1100 ms the animator has
		// removed itself.
		play(once(turn(0, 2, false, 90, 1000)).add(box(2)));
		later(500);
		assertEquals(45, h.node(2).rotation.y, 0.01f);
		later(600);
		assertNull(h.node(2).getComponent(RotationAnimator.class));
	}

	@Test
	public void scaleActionSetsAndAdds() throws Exception {
		// Box 2 is set to (2,2,2); box 3 gets (1,2,2) added to (1,1,1).
		play(once(scale(0, 2, false, 2), scale(1, 3, false, 1)).add(box(2)).add(box(3)));
		vec(h.node(2).scale, 2, 2, 2);
		vec(h.node(3).scale, 2, 3, 3);
	}

	@Test
	public void textureActionSetsAllMaterialsOneLayerOrATextImage() throws Exception {
		// Node 2 (mode 0) and node 3 (layer 0) get the image, node 4 (layer 1) keeps material 0
		// untextured, and text node 9 takes it as its image; all share one Texture object.
		play(once(texture(0, 2, false, 0), texture(1, 3, false, 0), texture(1, 4, false, 1), texture(0, 9, false, 0))
				.add(box(2)).add(box(3)).add(box(4)).add(text(9)));
		assertEquals("a.png", mat(2).texture.name);
		assertSame(mat(2).texture, mat(3).texture);
		assertNull(mat(4).texture);
		assertSame(mat(2).texture, ((TextElement) h.node(9)).image);
	}

	/** Plays s.ogg (large enough for MediaPlayer) when shown; more runs on a tap. */
	private MediaPlayer sound(SceneWriter... more) throws Exception {
		// Robolectric's MediaPlayer shadow needs media info for any data source; here every source
		// reports 1000 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The sound starts from the one-shot with looping on, and the extra actions run on a tap.
		play(w().sound("s.ogg", new byte[60000]), scene("s", once(act(5, w().i(0).s("s.ogg").f(0.5f, 1, 100).b(true).i(0).b(false)
				.f(0, 0, 0))).add(onTap(more))));
		// The player is fetched by file name from the view's sound cache.
		return h.view.shutdownListener.getOrCreateSound("s.ogg").player;
	}

	@Test
	public void soundActionPlaysTheEmbeddedSound() throws Exception {
		MediaPlayer player = sound();
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertTrue(player.isLooping());
	}

	@Test
	public void stopSoundsActionStopsThePlayingSounds() throws Exception {
		MediaPlayer player = sound(act(6, w().i(0)));
		tap();
		assertFalse(player.isPlaying());
	}

	@Test
	public void urlActionStartsAViewIntent() throws Exception {
		// The action starts a view intent with the address as its data, and Robolectric records it
		// instead of launching anything.
		play(once(act(8, w().i(0).s("http://example.com/a", ""))));
		Intent intent = shadowOf(h.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/a", intent.getDataString());
	}

	private static SceneWriter animated(int id) {
		// An animated node with mesh m whose own frame range is 5 to 20; an action naming an
		// unknown track leaves that range in place.
		return w().node(SceneWriter.kind("fanm"), id, "a" + id, w().f(new float[6]).b(false).i(0, 5, 20).f(0.25f).u8(0).b(false).i(0).s("m"), null);
	}

	private static SceneWriter range(int target, String track) { return act(9, w().i(target).b(false).b(true).s(track).i(0)); }

	@Test
	public void animationRangeActionPlaysANamedTrackAllOrNone() throws Exception {
		SceneWriter keys = w().i(2).f(0, 0, 0, 0, 100, 0, 0, 0).i(0, 0, 0);
		// Mesh m has the track walk (10 to 30, step 0.5) and a mesh step of 0.75. ALL gives 0 to
		// 99 at that step, none gives 0 to 0, and fly keeps the node's own 5 to 20.
		play(w().skinnedMesh("m", 0.75f, w().bone("b", I4, I4, -1, new int[] {0}, keys)
				.meshBuffer(w().material(0, null, null, 0), new int[0], w()).track("walk", 10, 30, 0.5f)),
				scene("s", once(range(2, "walk"), range(3, "ALL"), range(4, "none"), range(5, "fly"))
						.add(animated(2)).add(animated(3)).add(animated(4)).add(animated(5))));
		AnimatedSceneNode walk = (AnimatedSceneNode) h.node(2), all = (AnimatedSceneNode) h.node(3);
		AnimatedSceneNode none = (AnimatedSceneNode) h.node(4), fly = (AnimatedSceneNode) h.node(5);
		assertArrayEquals(new float[] {10, 30, 0.5f}, new float[] {walk.startFrame, walk.endFrame, walk.frameStep}, 0);
		assertTrue(walk.pingPong);
		assertArrayEquals(new float[] {0, 99, 0.75f}, new float[] {all.startFrame, all.endFrame, all.frameStep}, 0);
		assertArrayEquals(new float[] {0, 0}, new float[] {none.startFrame, none.endFrame}, 0);
		assertArrayEquals(new float[] {5, 20}, new float[] {fly.startFrame, fly.endFrame}, 0);
	}

	@Test
	public void sceneActionShowsTheNamedScene() throws Exception {
		// Scene a's one-shot switches to scene b by name.
		play(null, scene("a", once(act(10, w().s("b").i(0)))), scene("b", null));
		assertEquals("b", h.scene().name);
	}

	@Test
	public void cameraActionSwitchesTheActiveCamera() throws Exception {
		// Camera 5 is written disabled; the action makes it the render context's camera.
		play(once(act(11, w().i(5, 0))).add(cam(5, false)));
		assertSame(h.node(5), h.scene().renderContext.getCamera());
	}

	@Test
	public void restartActionReloadsTheSceneFromTheFile() throws Exception {
		// Hides box 2, then restarts scene s. The old node object stays hidden, and the reloaded
		// box is a new, visible object.
		play(onTap(flag(0, 2, false), act(20, w().i(0).s("s"))).add(box(2)));
		SceneNode before = h.node(2);
		tap();
		assertFalse(before.visible);
		assertNotSame(before, h.node(2));
		assertTrue(h.node(2).visible);
	}

	@Test
	public void lookAtActionTurnsTheCameraToAPoint() throws Exception {
		// From (0,0,-10), the direction to (10,0,0) is (10,0,10), which is a 45 degree turn about
		// Y.
		play(once(look(0, 1, 10, 0, 0, 0, -1)));
		Camera camera = h.scene().renderContext.getCamera();
		vec(camera.target, 10, 0, 0);
		vec(camera.rotation, 0, 45, 0);
	}

	@Test
	public void shootActionDamagesTheChaserInTheCameraLineAndMarksTheHit() throws Exception {
		// Chaser 3 at (0,0,5) sits on the camera's line to the origin and takes 30 damage (100 to
		// 70); the mode 5 move then puts box 2 at (1,0,5).
		play(onTap(act(13, w().i(0, 30).f(0).i(-1).f(100).i(0)), move(5, 2, false, 1, 0, 0, 0)).add(target(3, 0, 5)).add(box(2)));
		tap();
		assertEquals(70, ((Chaser) h.node(3).getComponent(Chaser.class)).health);
		vec(h.node(2).translation, 1, 0, 5);
	}

	@Test
	public void quitActionFinishesTheActivity() throws Exception {
		// The engine reports that it is finished, and SurfaceHandler.onDrawFrame finishes the
		// activity in the same frame.
		play(once(act(14, w().i(0))));
		assertTrue(h.activity.isFinishing());
	}

	/** Unknown names and a lone $ stay; a name right after a value is read too (it was skipped). */
	@Test
	public void textActionWritesTheTemplateWithVariables() throws Exception {
		// $t15score$ written twice in a row gives 4242; an unknown name and a lone $ are copied
		// unchanged.
		play(once(calc("t15score", 0, 0, "42"), act(15, w().i(0, 9).b(false).s("$t15score$$t15score$ points, $t15none$ $"))).add(text(9)));
		assertEquals("4242 points, $t15none$ $", ((TextElement) h.node(9)).text);
	}

	@Test
	public void variableActionComputesWithLiteralsVariablesAndNodeProperties() throws Exception {
		// From 7: op 1 with 3 gives 10.0, op 2 with 3 gives 4.0, op 3 with 2 gives 3.5, and op 3
		// with 0 on an unset variable gives 0.0. Literal sets keep their text ("7"), and
		// #target3.health with op 2 and 25 lowers the Chaser's health from 100 to 75.
		play(once(calc("v16a", 0, 0, "7"), calc("v16b", 0, 0, "7"), calc("v16b", 1, 0, "3"), calc("v16c", 0, 0, "7"),
				calc("v16c", 2, 0, "3"), calc("v16d", 0, 0, "7"), calc("v16d", 3, 0, "2"), calc("v16e", 3, 0, "0"),
				calc("v16f", 0, 0, "7.9"), calc("v16f", 4, 0, "2"), calc("v16g", 0, 0, "2.5"), calc("v16g", 5, 0, "2"),
				calc("v16h", 0, 0, "2.5"), calc("v16h", 6, 0, "3"), calc("v16i", 0, 1, "v16a"), calc("v16j", 0, 1, "v16none"),
				calc("#target3.health", 2, 0, "25")).add(target(3, 0, 5)));
		// Listed in order for v16a to v16j; v16j copies the missing v16none and so stays unset.
		String[] expected = {"7", "10.0", "4.0", "3.5", "0.0", "3", "5.0", "6", "7", null};
		for (int k = 0; k < expected.length; k++) assertEquals(expected[k], var("v16" + (char) ('a' + k)));
		assertEquals(75, ((Chaser) h.node(3).getComponent(Chaser.class)).health);
	}

	/** Equal strings must compare equal (they were compared by reference). */
	@Test
	public void compareActionRunsItsActionsWhenTheComparisonHolds() throws Exception {
		// c17r0 compares equal strings and c17r1 compares unequal ones with op 1. c17r2 matches 5
		// against 5.0, c17r3 holds with op 2 against 4 while c17r4 (op 3) does not, and c17r5 and
		// c17r6 compare against the variable c17m, which also holds 5.
		play(once(calc("c17s", 0, 0, "abc"), calc("c17n", 1, 0, "5"), calc("c17m", 1, 0, "5"),
				test("c17s", 0, 0, "abc", "c17r0"), test("c17s", 1, 0, "abd", "c17r1"), test("c17n", 0, 0, "5.0", "c17r2"),
				test("c17n", 2, 0, "4", "c17r3"), test("c17n", 3, 0, "4", "c17r4"), test("c17n", 0, 1, "c17m", "c17r5"),
				test("c17n", 1, 1, "c17m", "c17r6")));
		String[] expected = {"y", "y", "y", "y", null, "y", null};
		for (int k = 0; k < expected.length; k++) assertEquals("c17r" + k, expected[k], var("c17r" + k));
	}

	@Test
	public void resetActionRestartsTheTargetsBehaviours() throws Exception {
		// The animator of type 109 shows r1.png and then r2.png over time; at 1500 ms r2 is shown,
		// and the reset on a tap brings back r1.
		play(onTap(act(18, w().i(2).b(false).i(0)))
				.add(box(2, true, w().animator(109, w().i(0, 1000, 0).b(false).i(2).s("r1.png", "r2.png")))));
		later(1500);
		assertEquals("r2.png", mat(2).texture.name);
		tap();
		assertEquals("r1.png", mat(2).texture.name);
	}

	@Test
	public void preferenceActionsStoreAndLoadAVariable() throws Exception {
		// Stores p19 in the activity preferences, overwrites the variable with x, then loads it
		// back to hello.
		play(once(calc("p19", 0, 0, "hello"), act(19, w().i(0).s("p19").b(false)), calc("p19", 0, 0, "x"),
				act(19, w().i(0).s("p19").b(true))));
		assertEquals("hello", h.activity.getPreferences(0).getString("p19", null));
		assertEquals("hello", var("p19"));
	}

	@Test
	public void cloneActionAddsACopyBesideTheTargetAndRunsItsActionsOnIt() throws Exception {
		SceneWriter image = w().node(SceneWriter.kind("f2dm"), 3, "i3", w().i(0).b(false).f(0, 0, 0.5f, 0.2f).b(false).i(0).s("", "").b(false).s("").i(0), null);
		// The first clone copies image 3. The second copies box 2 and runs its move with useSelf
		// on the clone only, so the original stays at (2,0,0).
		play(once(act(22, w().i(3).b(false).i(0, 0)), act(22, w().i(2).b(false).i(0).add(list(move(0, 0, true, 9, 9, 9, 0))))).add(box(2)).add(image));
		ArrayList children = h.scene().rootNode.children;
		// Clones are appended in order, so the image copy sits just before the box copy.
		assertTrue(children.get(children.size() - 2) instanceof ImageWidget);
		SceneNode clone = lastChild();
		assertNotSame(h.node(2), clone);
		// The clone has its own id, and the scene finds it by that id.
		assertSame(clone, h.node(clone.id));
		vec(clone.translation, 9, 9, 9);
		vec(h.node(2).translation, 2, 0, 0);
	}

	@Test
	public void destroyActionRemovesTheNodeAfterItsDelay() throws Exception {
		// With a 500 ms delay the node still exists at 400 ms and is gone at 600 ms.
		play(once(act(23, w().i(2).b(false).i(500, 0))).add(box(2)));
		later(400);
		assertNotNull(h.node(2));
		later(200);
		assertNull(h.node(2));
	}

	// ---- branches ----

	@Test
	public void positionModesSetAddFollowFaceAndRandomize() throws Exception {
		// Mode 0 sets box 2 to (1,2,3), and mode 1 adds (1,0,0) to box 3 for 4. Mode 2 with its
		// extra fields puts box 4 at box 5 plus (0,1,0), while mode 2 leaves box 6 at (6,0,0).
		// Mode 3 moves box 7 from x 7 to 12 and camera 1 from z -10 to -8, and mode 4 places box 8
		// somewhere in the given ranges.
		play(once(move(0, 2, false, 1, 2, 3, 0), move(1, 3, false, 1, 0, 0, 0), act(1, w().i(2, 4).b(false).f(0, 1, 0).b(false).i(0, 1, 5)),
				move(2, 6, false, 0, 1, 0, 0), move(3, 7, false, 3, 4, 0, 0), move(3, 1, false, 0, 0, 2, 0),
				act(1, w().i(4, 8).b(false).f(4, 0, 0).f(-2, 1, 1).b(false).i(0, 0)))
				.add(box(2)).add(box(3)).add(box(4)).add(box(5)).add(box(6)).add(box(7)).add(box(8)));
		vec(h.node(2).translation, 1, 2, 3);
		vec(h.node(3).translation, 4, 0, 0);
		vec(h.node(4).translation, 5, 1, 0);
		vec(h.node(6).translation, 6, 0, 0);
		vec(h.node(7).translation, 12, 0, 0);
		vec(h.node(1).translation, 0, 0, -8);
		Vector3 r = h.node(8).translation;
		assertTrue(r.toString(), r.x >= -2 && r.x <= 4 && r.y >= 0 && r.y <= 1 && r.z >= 0 && r.z <= 1);
	}

	@Test
	public void lookAtModesRelativeToTheCameraOrAnotherNodeAndAnimated() throws Exception {
		// Mode 1 aims camera 5 at (0,0,1) relative to itself, giving (0,0,-9), and mode 2 aims
		// camera 6 at node 2 plus (0,1,0). Camera 7 turns to (5,0,0) over 100 ms, is halfway at 50
		// ms, and drops its animator at the end.
		play(once(look(1, 5, 0, 0, 1, 0, -1), look(2, 6, 0, 1, 0, 0, 2), look(0, 7, 5, 0, 0, 100, -1))
				.add(box(2)).add(cam(5, false)).add(cam(6, false)).add(cam(7, false)));
		vec(((Camera) h.node(5)).target, 0, 0, -9);
		vec(((Camera) h.node(6)).target, 2, 1, 0);
		later(50);
		vec(((Camera) h.node(7)).target, 2.5f, 0, 0);
		later(100);
		vec(((Camera) h.node(7)).target, 5, 0, 0);
		assertTrue(h.node(7).components.isEmpty());
	}

	@Test
	public void shootModeOneSendsAProjectileThatHitsAChaserRunsItsActionsAndIsRemoved() throws Exception {
		// Hidden box 2 is the projectile's source, and the shot is a new node appended to the
		// root. By 145 ms it has hit Chaser 3 for 40 (100 to 60) and run its hit actions, which
		// hide box 4; one frame later it has been removed.
		play(onTap(act(13, w().i(1, 40).f(0.1f).i(2).f(100).i(2).add(list(flag(0, 4, false)))))
				.add(target(3, 0, 5)).add(box(2, false, null)).add(box(4)));
		tap();
		SceneNode shot = lastChild();
		assertNotSame(h.node(2), shot);
		later(145);
		assertEquals(60, ((Chaser) h.node(3).getComponent(Chaser.class)).health);
		assertFalse(h.node(4).visible);
		later(1);
		assertFalse(h.scene().rootNode.children.contains(shot));
	}

	@Test
	public void shootFromAnOriginNodeAlongItsXAxis() throws Exception {
		// The shot starts at node 2 and runs along its X axis, so target 4 at (10,0,0) takes 30
		// damage while target 3 on the camera line is missed.
		play(onTap(act(13, w().i(0, 30).f(0).i(-1).f(100).i(1).i(2).b(false).f(0, 0, 0)))
				.add(box(2)).add(target(3, 0, 5)).add(target(4, 10, 0)));
		tap();
		assertEquals(100, ((Chaser) h.node(3).getComponent(Chaser.class)).health);
		assertEquals(70, ((Chaser) h.node(4).getComponent(Chaser.class)).health);
	}

	@Test
	public void useSelfActsOnTheOwnNodeInsteadOfTheTarget() throws Exception {
		// All five actions are on box 2 with useSelf, so their target 3 is ignored and box 3 keeps
		// its position, rotation, scale, texture and visibility.
		play(box(2, true, once(move(0, 3, true, 0, 5, 0, 0), turn(0, 3, true, 90, 0), scale(0, 3, true, 2), texture(0, 3, true, 0),
				flag(0, 3, true))).add(box(3)));
		SceneNode self = h.node(2), other = h.node(3);
		vec(self.translation, 0, 5, 0);
		vec(self.rotation, 0, 90, 0);
		vec(self.scale, 2, 2, 2);
		assertNotNull(mat(2).texture);
		assertFalse(self.visible);
		vec(other.translation, 3, 0, 0);
		vec(other.rotation, 0, 0, 0);
		vec(other.scale, 1, 1, 1);
		assertNull(mat(3).texture);
		assertTrue(other.visible);
	}

	/** The scene root has id -1: a missing target must not fall on it, nor on the action's own node. */
	@Test
	public void targetIdMinusOneMeansNoNode() throws Exception {
		// Both the root and box 2 must keep their visibility, position, rotation and scale.
		play(box(2, true, once(flag(0, -1, false), move(0, -1, false, 0, 5, 0, 0), turn(0, -1, false, 90, 0), scale(0, -1, false, 2))));
		for (SceneNode n : new SceneNode[] {h.scene().rootNode, h.node(2)}) {
			assertTrue(n.visible);
			vec(n.translation, n.id == 2 ? 2 : 0, 0, 0);
			vec(n.rotation, 0, 0, 0);
			vec(n.scale, 1, 1, 1);
		}
	}

	/** Camera switch, look-at and text aimed at a mesh skip it (they threw, and the actions after them never ran). */
	@Test
	public void actionsAimedAtTheWrongKindOfNodeSkipIt() throws Exception {
		// The camera switch, look-at and text actions aimed at mesh 2 are skipped; the hide after
		// them still runs, and camera 1 stays in use.
		play(once(act(11, w().i(2, 0)), look(0, 2, 5, 0, 0, 0, -1), act(15, w().i(0, 2).b(false).s("x")), flag(0, 3, false))
				.add(box(2)).add(box(3)));
		assertFalse(h.node(3).visible);
		assertSame(h.node(1), h.scene().renderContext.getCamera());
	}

	/** A clone's mover removes itself at its end, and a clone's particles fade only as the original's do (the copies lost both). */
	@Test
	public void clonesKeepTheirMoverAndParticleSettings() throws Exception {
		SceneWriter particles = w().f(0, 1, 0).i(0).f(0, 0, 0).i(10000, 10000, 5, 100, 100, -1, -1).f(1, 1, 1, 1).i(0);
		// Box 2 gets a 100 ms mover and is then cloned, and emitter 4 is cloned last; the emitter
		// copy ends the child list with fade off, and the moved copy is second to last.
		play(once(move(0, 2, false, 0, 0, 5, 100), act(22, w().i(2).b(false).i(0, 0)), act(22, w().i(4).b(false).i(0, 0)))
				.add(box(2)).add(w().node(SceneWriter.kind("fptc"), 4, "p4", particles, null)));
		assertFalse(((ParticleEmitter) lastChild()).fadeEnabled);
		ArrayList children = h.scene().rootNode.children;
		SceneNode moved = (SceneNode) children.get(children.size() - 2);
		// After 150 ms the copied mover has reached (0,0,5) and removed itself from the clone.
		later(150);
		vec(moved.translation, 0, 0, 5);
		assertTrue(moved.components.isEmpty());
	}

	/** A cloned node's actions are copied with its id remapped (ValueSetter copies were dropped). */
	@Test
	public void clonedNodesActionsActOnTheClone() throws Exception {
		// Box 2's tap action targets id 2; the clone's copy targets the clone's new id, so the tap
		// moves the clone to (7,0,0).
		play(once(act(22, w().i(2).b(false).i(0).i(0))).add(box(2, true, onTap(move(0, 2, false, 7, 0, 0, 0)))));
		SceneNode clone = lastChild();
		tap();
		vec(clone.translation, 7, 0, 0);
	}
}
