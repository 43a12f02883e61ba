/*
 * Click handler that, outside the game, starts nextDetail or finishes, and inside the game
 * finishes and calls exitGame when the task forces an update.
 */
package com.galtenor.open.platform;

import android.content.DialogInterface;

import com.galtenor.open.ComponentConfig;

final class UpdateNextListener implements DialogInterface.OnClickListener
{

	final NextChapter activity;
	final ComponentConfig task;
	
	UpdateNextListener(NextChapter _activity,ComponentConfig _task)
	{
		activity=_activity;
		task=_task;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		activity.clearDialog();
		if (!activity.fromGame)
		{
			// A forceUpdate of "1" or a null nextDetail finishes the activity instead of starting
			// the next task.
			if (activity.nextDetail != null && !task.forceUpdate.equals("1"))
			{ 
				activity.startTask(activity.nextDetail);
			}else
				activity.finish();
			
		}else
		{
			activity.finish();
			if (task.forceUpdate.equals("1"))
				activity.exitGame();
		}
	}

}
