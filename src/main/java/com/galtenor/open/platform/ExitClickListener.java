/*
 * Exit button handler that releases activity resources, clears and dismisses the dialog, finishes
 * the activity, and also exits the game when fromGame is set.
 */
package com.galtenor.open.platform;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener
{

	final NextChapter activity;
	
	ExitClickListener(NextChapter _activity)
	{
		activity = _activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{

		activity.releaseOnExit();
		activity.clearDialog();
		dialog.dismiss();
		activity.finish();
		
		if(activity.fromGame)
			activity.exitGame();
	}

}
