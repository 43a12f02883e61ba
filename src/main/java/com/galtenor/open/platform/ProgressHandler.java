/*
 * Handler that copies the activity's progress into its progress bar on message 65537 and
 * interrupts its own thread on message 65536.
 */
package com.galtenor.open.platform;

import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler
{

	final NextChapter activity;
	
	ProgressHandler(NextChapter _activity)
	{
		activity = _activity;
	}
	
	@Override
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case 65537:
		{
			// Once 65536 sets the interrupt flag, later 65537 messages skip the update unless it
			// is cleared; values above 100 are also skipped.
			if(!Thread.currentThread().isInterrupted()
					&& activity.progress <= 100)
				activity.progressBar.setProgress(activity.progress);
			break;
		}
		case 65536:
		{
			Thread.currentThread().interrupt();
			break;
		}
		}
	}

}
