/*
 * Dialog click handler that resumes downloading the activity's stored detail with data connections
 * allowed and restarts the status text updates.
 */
package com.galtenor.open.platform;

import android.content.DialogInterface;
import android.util.Log;

final class DownloadResumeListener implements DialogInterface.OnClickListener
{

	final NextChapter activity;

	DownloadResumeListener(NextChapter _activity)
	{
		activity = _activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		activity.clearDialog();
		if (activity.detail != null)
		{
			Log.d("PlatformService NextChapter",
					"showUnfinishedDlDialog downloadComponent id:"
							+ activity.detail.gameId);
			// The 4 bit is the one DownloadPollThread tests to allow requests over a data
			// connection.
			activity.detail.flag = activity.detail.flag | 4;
			// downloadStopped must be false or DownloadPollThread's loop ends at once.
			activity.downloadStopped = false;
			activity.downloadComponent(activity.detail);
			int sid = activity.getResources().getIdentifier(
					"lebian_dl_status_connecting", "string",
					activity.getPackageName());
			activity.statusText = activity.getResources().getString(sid);
			// Removing any pending statusRunnable first leaves a single scheduled run, 800 ms out.
			activity.handler.removeCallbacks(activity.statusRunnable);
			activity.handler.postDelayed(activity.statusRunnable, 800);
		} else
			Log.d("PlatformService NextChapter", "showUnfinishedDlDialog detail==null");
	}

}
