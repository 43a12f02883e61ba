package com.galtenor.open.platform;

import android.content.DialogInterface;

import com.galtenor.open.ComponentConfig;

final class FinishOrRetryListener implements DialogInterface.OnClickListener
{

	final NextChapter activity;
	final boolean keepOpen;
	final ComponentConfig task;
	
	FinishOrRetryListener(NextChapter _activity,boolean _keepOpen,ComponentConfig _task)
	{
		activity = _activity;
		keepOpen = _keepOpen;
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
		if (keepOpen)
			activity.finish();
		else
		{
			activity.startTask(task);
		}
	}

}
