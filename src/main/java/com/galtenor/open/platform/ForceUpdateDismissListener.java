/*
 * Click handler that dismisses the dialog, finishes the activity, clears its dialog, and calls
 * exitGame when fromGame is set.
 */
package com.galtenor.open.platform;

import android.content.DialogInterface;

final class ForceUpdateDismissListener implements DialogInterface.OnClickListener {

	final NextChapter activity;

	ForceUpdateDismissListener(NextChapter _activity) {
		activity = _activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.finish();
		activity.clearDialog();
		if (activity.detail != null)
			activity.detail.forceUpdate.equals("1");// result is not used
		if (activity.fromGame)
			activity.exitGame();
	}

}
