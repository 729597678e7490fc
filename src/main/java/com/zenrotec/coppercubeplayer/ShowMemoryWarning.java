/*
 * Runnable that shows a cancelable alert with a fixed memory warning titled Settings.appTitle. It
 * builds the dialog on the static CopperCubePlayerActivity.instance, not on its stored activity
 * field.
 */
package com.zenrotec.coppercubeplayer;

import android.app.AlertDialog;

final class ShowMemoryWarning implements Runnable {
	final CopperCubePlayerActivity activity;

	ShowMemoryWarning(CopperCubePlayerActivity cmp) {
		this.activity = cmp;
	}

	public final void run() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(
				CopperCubePlayerActivity.instance);
		dialog.setMessage("Warning: There is not enough memory available on this device for this app.");
		dialog.setTitle(Settings.appTitle);
		dialog.setPositiveButton("OK", null);
		dialog.setCancelable(true);
		dialog.create().show();
	}

}
