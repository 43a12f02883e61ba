/*
 * Handles app-state broadcasts and finishes the owning NextChapter activity for certain state and
 * error pairs; other actions and states are only logged.
 */
package com.galtenor.open.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

final class AppStateReceiver extends BroadcastReceiver
{

	final NextChapter activity;

	AppStateReceiver(NextChapter _activity)
	{
		activity = _activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.d("PlatformService NextChapter", "onReceive action = " + action);
		if (action.equals("com.galtenor.open.action.appstate"))
		{
			String apkPath = intent.getStringExtra("apk");
			// A missing state extra defaults to -1, which the check below skips.
			int state = intent.getIntExtra("state", -1);
			int error = intent.getIntExtra("error", 0);
			Log.d("PlatformService NextChapter", "onReceive apkPath = "
					+ apkPath + ", state = " + state + ", error=" + error);
			if (state >= 0)
			{
				// State 1 finishes only when error is 1, state 2 only with a non-empty apk path,
				// and state 3 always.
				if (state == 1)
				{
					if (error == 0)
					{
					} else if (error == 1)
					{
						activity.finish();
					}
				} else if (state == 2
						&& (!TextUtils.isEmpty(apkPath)))
				{
					activity.finish();
				} else if (state == 3)
				{
					activity.finish();
				}
			}
		}
	}

}
