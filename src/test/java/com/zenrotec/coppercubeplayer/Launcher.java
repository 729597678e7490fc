/*
 * Runs the player by hand for a set number of frames and replays touches given as system
 * properties at the frames they name. Each frame first sends the touches listed for it, then draws
 * one frame.
 */
package com.zenrotec.coppercubeplayer;

import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the player on the app's def.ccb with Robolectric as its host:
 * mvn -B test -Dtest=Launcher [-Dframes=N] [-Dtouches=frame:down|move|up:x:y,...]
 * Each frame sleeps 16 ms so that timed animations move as on a device. Left out of the default
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void run() throws Exception {
		int frames = Integer.getInteger("frames", 120);
		// An empty property splits into a single empty entry, which the length check below skips.
		String[] touches = System.getProperty("touches", "").split(",");
		Harness player = new Harness(null);
		for (int frame = 0; frame < frames; frame++) {
			for (String touch : touches) {
				String[] t = touch.split(":");
				// Entries without exactly four fields are ignored; within a four-field entry, a
				// frame or coordinate that is not a number throws NumberFormatException.
				if (t.length == 4 && Integer.parseInt(t[0]) == frame) {
					int action = t[1].equals("down") ? MotionEvent.ACTION_DOWN
							: t[1].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
					player.touch(action, Float.parseFloat(t[2]), Float.parseFloat(t[3]));
				}
			}
			player.frames(1);
			Thread.sleep(16);
		}
		player.stop();
	}
}
