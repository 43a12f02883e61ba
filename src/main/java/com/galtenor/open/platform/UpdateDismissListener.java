/*
 * Click handler that dismisses the dialog, starts downloading the component, hides the update
 * prompt, and stores gameUpdate as false in the excl_lb_prompt preferences.
 */
package com.galtenor.open.platform;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.galtenor.open.ComponentConfig;

final class UpdateDismissListener implements DialogInterface.OnClickListener
{

	final NextChapter activity;
	final ComponentConfig task;
	
	UpdateDismissListener(NextChapter _activity,ComponentConfig _task)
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
		activity.hideUpdatePrompt();
		SharedPreferences spf = activity.getSharedPreferences(
				"excl_lb_prompt", Context.MODE_PRIVATE);
		// commit writes synchronously and returns only after the value is stored.
		spf.edit().putBoolean("gameUpdate",
				false).commit();
	}
	
}
