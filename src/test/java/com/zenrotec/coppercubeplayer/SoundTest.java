/*
 * Checks how embedded sounds are cached and played by running small generated scenes through
 * Harness frame by frame. Each test builds a scene with SceneWriter, looks at the SoundNode's
 * EmbeddedFile and its MediaPlayer through Robolectric shadows, and stops the harness at the end.
 * Large files get a MediaPlayer and small ones go to SoundPool. The Streams shadow records
 * SoundPool plays and stops in static state that every test using it shares.
 */
package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {
	/** ShadowSoundPool giving each play a stream of its own, and keeping the streams stopped. */
	@Implements(SoundPool.class)
	public static class Streams extends ShadowSoundPool {
		/**
		 * Never reset, so it keeps counting across tests; _play returns its new value, making
		 * stream ids 1, 2, 3 and so on, and a test can only compare against its current value.
		 */
		static int played;
		/**
		 * Stream ids in the order stop was called; a test must clear it before use.
		 */
		static final List<Integer> stopped = new ArrayList<>();

		@Implementation
		protected int _play(int sound, float left, float right, int priority, int loop, float rate, int player) { return ++played; }

		@Implementation
		protected void stop(int stream) { stopped.add(stream); }
	}

	@Before
	public void everyFileIsPlayable() {
		// Robolectric's MediaPlayer shadow needs media info for each data source; this gives every
		// source a 1000 ms duration and no preparation delay, which the finished-sound test relies
		// on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
	}

	static byte[] data(int size) {
		byte[] d = new byte[size];
		// The content varies with position and depends only on size, so a byte-for-byte comparison
		// catches truncated or shifted copies.
		for (int i = 0; i < size; i++) d[i] = (byte) (i * 7 + i / 251);
		return d;
	}

	/**
	 * A sound node at (x,0,0) playing sound in playMode: full volume within 2, falling off to 10; the
	 * loop flag, and the interval between plays from minInterval to maxInterval ms.
	 */
	static SceneWriter soundNode(float x, String sound, int playMode, boolean loop, int minInterval, int maxInterval) {
		// The inner record holds the sound settings in stored order, with the max interval written
		// before the min.
		return new SceneWriter().node(SceneWriter.kind("f3ds"), 9, "s", new float[] {x, 0, 0}, new float[3], new float[] {1, 1, 1}, true, 0,
				new SceneWriter().f(new float[6]).s(sound).f(2, 10).i(playMode).b(loop).i(maxInterval, minInterval).f(1).b(false).i(0), null);
	}

	/** The player of l.wav, large enough for MediaPlayer, in a scene of the given nodes. */
	static Harness longSound(SceneWriter nodes) throws Exception {
		// 100001 bytes is past the size at which the cache hands a file to MediaPlayer, so
		// node.sound.player is non-null.
		return new Harness(SceneLoadingTest.file(nodes, new SceneWriter().sound("l.wav", data(100001)))).frames(3);
	}

	@Test
	public void embeddedSoundsAreCachedThenLoadedBySoundPoolWhenSmallAndByMediaPlayerWhenLarge() throws Exception {
		// 60000 bytes stays with SoundPool while 60001 already gets a MediaPlayer, so the size
		// threshold lies between the first two entries.
		byte[][] sounds = {data(60000), data(60001), data(100001)};
		String[] names = {"s.wav", "m.ogg", "l.wav"};
		Harness h = new Harness(SceneLoadingTest.file(soundNode(0, "s.wav", 0, true, 0, 0),
				new SceneWriter().sound(names[0], sounds[0]).sound(names[1], sounds[1]).sound(names[2], sounds[2]))).frames(2);

		EmbeddedFileStore store = ((SoundNode) h.node(9)).soundManager;
		for (int k = 0; k < 3; k++) {
			EmbeddedFile sound = store.getOrCreateSound(names[k]);
			// The cached file must hold exactly the embedded bytes, whatever the sound's format.
			assertArrayEquals(sounds[k], Files.readAllBytes(sound.file.toPath()));
			assertTrue(sound.loaded);
			if (k == 0) {
				assertNull(sound.player);
			} else {
				// The player must be pointed at the cached file itself.
				assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(sound.file)),
						shadowOf(sound.player).getDataSource());
			}
		}
		h.stop();
	}

	@Test
	public void soundNodePlaysItsSoundWithAVolumeFallingWithDistance() throws Exception {
		Harness h = longSound(SceneLoadingTest.cam(1, true).add(soundNode(7, "l.wav", 2, true, 0, 0)));
		SoundNode node = (SoundNode) h.node(9);
		ShadowMediaPlayer player = shadowOf(node.sound.player);
		assertTrue(node.sound.player.isPlaying() && node.sound.player.isLooping());
		// 6 from the camera: 2 / (6 - 2)
		assertEquals(.5f, player.getLeftVolume(), 1e-6);
		// 20 away is held at 10
		h.node(1).translation.x = -13;
		h.frames(1);
		// At the held distance of 10 the volume is 2 / (10 - 2) = .25.
		assertEquals(.25f, player.getLeftVolume(), 1e-6);
		// within 2 it is full
		h.node(1).translation.x = 6;
		h.frames(1);
		// Distance 1 would give 2 / (1 - 2), which is negative, so the full-volume range has to
		// cap it at 1.
		assertEquals(1, player.getLeftVolume(), 1e-6);
		// a node that ignores distance keeps its volume
		node.ignoreDistance = true;
		h.node(1).translation.x = -13;
		h.frames(1);
		assertEquals(1, player.getLeftVolume(), 1e-6);
		h.stop();
	}

	@Test
	public void intervalNodePlaysAgainBetweenStartTimeAndDurationAfterEachPlay() throws Exception {
		// Clock is static; with pauseDepth 1, time advances only through pausedTime, so the test
		// steps it by hand and restores both values in finally.
		int depth = Clock.pauseDepth, time = Clock.pausedTime;
		Clock.pauseDepth = 1;
		try {
			Harness h = longSound(soundNode(0, "l.wav", 1, false, 50, 100)).frames(1);
			MediaPlayer player = ((SoundNode) h.node(9)).sound.player;
			assertTrue(player.isPlaying());
			player.pause();
			Clock.pausedTime += 45;
			h.frames(1);
			// 45 ms is below the 50 ms minimum interval, so there is no replay yet.
			assertFalse(player.isPlaying());
			Clock.pausedTime += 60;
			h.frames(1);
			// 105 ms is past the 100 ms maximum interval, so the node must have started again.
			assertTrue(player.isPlaying());
			h.stop();
		} finally {
			Clock.pauseDepth = depth;
			Clock.pausedTime = time;
		}
	}

	@Test
	public void playOnceNodeLoopsOnlyWithTheLoopFlag() throws Exception {
		for (boolean loop : new boolean[] {false, true}) {
			Harness h = longSound(soundNode(0, "l.wav", 3, loop, 0, 0));
			MediaPlayer player = ((SoundNode) h.node(9)).sound.player;
			assertTrue(player.isPlaying());
			assertEquals(loop, player.isLooping());
			h.stop();
		}
	}

	@Test
	public void longSoundPlaysAgainAfterStopSounds() throws Exception {
		SceneWriter play = ActionsTest.act(5, new SceneWriter().i(0).s("l.wav").f(1, 1, 100).b(false).i(0).b(false).f(0, 0, 0));
		Harness h = longSound(ActionsTest.once(play).add(ActionsTest.onTap(ActionsTest.act(6, new SceneWriter().i(0)), play)));
		MediaPlayer player = h.view.shutdownListener.getOrCreateSound("l.wav").player;
		// EMULATE makes calls that the real MediaPlayer rejects in its current state behave as on
		// a device, so starting again after a stop only reaches STARTED if the player was prepared
		// anew.
		shadowOf(player).setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
		// The tap runs the stop action followed by the play action, and one frame lets the play
		// take effect.
		h.touch(MotionEvent.ACTION_DOWN, 1, 1).frames(1);
		assertEquals(State.STARTED, shadowOf(player).getState());
		h.stop();
	}

	/** A small looping sound played twice: stop-sounds stops both streams (the first was no longer tracked). */
	@Test
	@Config(shadows = Streams.class)
	public void stopSoundsStopsEveryStreamOfASmallSound() throws Exception {
		Streams.stopped.clear();
		SceneWriter play = ActionsTest.act(5, new SceneWriter().i(0).s("s.wav").f(1, 1, 100).b(true).i(0).b(false).f(0, 0, 0));
		Harness h = new Harness(SceneLoadingTest.file(ActionsTest.once(play, play).add(ActionsTest.onTap(ActionsTest.act(6, new SceneWriter().i(0)))),
				new SceneWriter().sound("s.wav", data(1000)))).frames(2);
		h.touch(MotionEvent.ACTION_DOWN, 1, 1).frames(1);
		// _play numbers streams consecutively, so the two plays got the last two ids, and both
		// must be stopped in play order.
		assertEquals(Arrays.asList(Streams.played - 1, Streams.played), Streams.stopped);
		h.stop();
	}

	/** A sound that has played to its end stays quiet after a pause and resume (resuming played it again). */
	@Test
	public void finishedSoundIsNotPlayedAgainOnResume() throws Exception {
		Harness h = longSound(soundNode(0, "l.wav", 3, false, 0, 0));
		MediaPlayer player = ((SoundNode) h.node(9)).sound.player;
		// Two seconds outlasts the 1000 ms duration set in everyFileIsPlayable, so playback
		// completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(player.isPlaying());
		h.controller.pause().resume();
		assertFalse(player.isPlaying());
		h.stop();
	}

	/** A clone of a sound node plays the node's sound (the copy had none). */
	@Test
	public void clonedSoundNodePlaysTheSound() throws Exception {
		Harness h = longSound(soundNode(0, "l.wav", 3, false, 0, 0).add(ActionsTest.onTap(ActionsTest.act(22, new SceneWriter().i(9).b(false).i(0, 0)))));
		MediaPlayer player = ((SoundNode) h.node(9)).sound.player;
		// Pausing first means that only the clone's play can make the shared player play again.
		player.pause();
		// Two frames let the clone made by the tap be created and start its sound.
		h.touch(MotionEvent.ACTION_DOWN, 1, 1).frames(2);
		assertTrue(player.isPlaying());
		h.stop();
	}
}
