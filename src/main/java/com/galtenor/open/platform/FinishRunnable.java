/*
 * Runnable that logs a message and then finishes the given activity each time it is run.
 */
package com.galtenor.open.platform;

import android.util.Log;

final class FinishRunnable implements Runnable
{

	final NextChapter activity;
	
	FinishRunnable(NextChapter _activity)
	{
		activity = _activity;
	}
	
	@Override
	public void run()
	{
		Log.d("PlatformService NextChapter", "FinishCallBack: finish activity");
		activity.finish();
	}

}
