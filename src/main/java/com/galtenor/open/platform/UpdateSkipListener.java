/*
 * Dialog click handler for the update prompt: it closes the dialog, starts a download of the bound
 * task through the activity, and clears the stored gameUpdate choice.
 */
package com.galtenor.open.platform;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.galtenor.open.ComponentConfig;

/**
 * Starts the download without hiding the update prompt, but still resets gameUpdate.
 */
final class UpdateSkipListener implements DialogInterface.OnClickListener
{

	final NextChapter activity;
	final ComponentConfig task;
	
	UpdateSkipListener(NextChapter _activity,ComponentConfig _task)
	{
		activity=_activity;
		task=_task;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		activity.clearDialog();
		activity.downloadComponent(task);
		SharedPreferences spf = activity.getSharedPreferences(
				"excl_lb_prompt", Context.MODE_PRIVATE);
		// commit writes synchronously, so false is stored before onClick returns.
		spf.edit().putBoolean("gameUpdate",
				false).commit();
	}
	
}
