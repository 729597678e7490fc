/*
 * Checks that starting the player shows a loading dialog, with no scene yet, until the single free
 * 3D scene built with SceneWriter has been loaded and shown.
 */
package com.zenrotec.coppercubeplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startShowsTheLoadingDialogUntilTheStartSceneIsShown() throws Exception {
		SceneWriter graph = new SceneWriter().root("root", 1, 1, 1, 1, new SceneWriter()
				.node(SceneWriter.kind("fcam"), 1, "cam", new SceneWriter().camera(new float[3], new float[] {0, 1, 0}, 1f, 0, 0.1f, 100, true), null));
		Harness player = new Harness(SceneWriter.file(new SceneWriter().globalSettings("Start", false, 0, null, 1, false, false)
				.free3dScene("first", 1, graph, null, null).sceneIndex(0), null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNull(player.scene());

		// Within two frames the start scene is shown, which must also close the dialog.
		player.frames(2);
		assertEquals("first", player.scene().name);
		assertFalse(dialog.isShowing());
		player.stop();
	}
}
