/*
 * Runnable that sets the loading dialog's message by putting the progress text in place of the
 * first $PROGRESS$ in Settings.progressMessage. Without that token the message becomes empty;
 * "Loading $PROGRESS$%" with "40" gives "Loading 40%".
 */
package com.zenrotec.coppercubeplayer;

import android.app.ProgressDialog;

final class ProgressMessageUpdater implements Runnable {
	final CopperCubePlayerActivity activity;
	 private final String progress;
	
	ProgressMessageUpdater(CopperCubePlayerActivity cmp, String str) {
		this.activity = cmp;
		this.progress = str ;
	}

	public final void run() {
		if (this.activity.loadingDialog != null) {
			int progress = Settings.progressMessage.indexOf("$PROGRESS$");
			String text = "";
			if(progress != -1)
			{
				text = Settings.progressMessage.substring(0, progress);
				text += this.progress;
				text += Settings.progressMessage.substring(progress + "$PROGRESS$".length());
			}
			((ProgressDialog) this.activity.loadingDialog).setMessage(text);
		}
	}

}
