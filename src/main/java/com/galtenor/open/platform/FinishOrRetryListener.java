/*
 * Dialog click handler that tears down the current dialog and its progress, then either closes the
 * activity or runs the bound task again.
 */
package com.galtenor.open.platform;

import android.content.DialogInterface;

import com.galtenor.open.ComponentConfig;

final class FinishOrRetryListener implements DialogInterface.OnClickListener
{

	final NextChapter activity;
	final boolean finishActivity;
	/**
	 * Read only on the retry branch, when finishActivity is false.
	 */
	final ComponentConfig task;
	
	FinishOrRetryListener(NextChapter _activity,boolean _finishActivity,ComponentConfig _task)
	{
		activity = _activity;
		finishActivity = _finishActivity;
		task = _task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.clearDialog();
		dialog.dismiss();
		activity.cancelProgress();
		// Progress is cancelled either way. True finishes the activity, false restarts the given
		// task.
		if (finishActivity)
			activity.finish();
		else
		{
			activity.startTask(task);
		}
	}

}
