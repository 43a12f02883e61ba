/*
 * Click handler that clears and dismisses the dialog, finishes the activity, and also calls
 * exitGame when fromGame is set.
 */
package com.galtenor.open.platform;

import android.content.DialogInterface;

final class FinishDialogListener implements DialogInterface.OnClickListener
{

	final NextChapter activity;

	FinishDialogListener(NextChapter _activity)
	{
		activity = _activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.clearDialog();
		dialog.dismiss();
		activity.finish();
		if (activity.fromGame)
			activity.exitGame();
	}

}
