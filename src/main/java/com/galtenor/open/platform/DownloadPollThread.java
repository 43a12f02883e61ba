/*
 * Background loop that, every ten seconds until downloadStopped is set, asks this app's
 * game-version-check service to download the given component when the network allows it. Each
 * request copies the component's fields into intent extras, with check false on the first request
 * and true after.
 */
package com.galtenor.open.platform;

import android.content.Intent;
import android.util.Log;

import com.galtenor.open.ComponentConfig;
import com.galtenor.open.EnvironmentCheck;
import com.galtenor.open.GameUtil;

final class DownloadPollThread extends Thread
{

	final NextChapter activity;
	final ComponentConfig task;

	DownloadPollThread(NextChapter _activity, ComponentConfig _task)
	{
		activity = _activity;
		task = _task;
	}

	@Override
	public void run()
	{
		boolean check = false;
		GameUtil helper = GameUtil.getIntance();
		// The flag is read once per pass, so setting it ends the loop after the current sleep.
		while (!activity.downloadStopped)
		{
			// Wi-Fi always allows a request, but a data connection only does when the task's flag
			// has the 4 bit set, e.g. flag 5 passes and flag 2 does not.
			if (EnvironmentCheck.isWifiAvailable()
					|| (helper.dataConnection() && ((task.flag & 4) != 0)))
			{
				Log.d("PlatformService NextChapter",
						"downloadComponent startService");
				Intent download = new Intent("com.galtenor.open.action.gameverchk");
				// setPackage limits the intent to services in this app's own package.
				download.setPackage(activity.getPackageName());
				download.putExtra("gameid", task.gameId);
				download.putExtra("version", task.version);
				download.putExtra("level", task.level);
				download.putExtra("gamelib", task.gameLib);
				download.putExtra("gamename", task.gameName);
				download.putExtra("urlpath", task.urlPath);
				download.putExtra("savePath", task.savePath);
				download.putExtra("patch", task.patch);
				download.putExtra("omd5", task.oldMd5);
				download.putExtra("nmd5", task.newMd5);
				download.putExtra("dmd5", task.diffMd5);
				download.putExtra("autodl", false);
				download.putExtra("flag", task.flag);
				download.putExtra("forceUpdate", task.forceUpdate);
				if (task.notifyTitle != null)
					download.putExtra("notifytitle", task.notifyTitle);
				if (task.notifyMsg != null)
					download.putExtra("notifymsg", task.notifyMsg);
				download.putExtra("check", check);
				if (!check)
				{
					check = true;
				}
				activity.startService(download);
			}
			try
			{
				Thread.sleep(10 * 1000);
			} catch (Exception e)
			{
				// An interrupt during the sleep ends the thread.
				break;
			}
		}
	}

}
