/*
 * Repeating timer step for DownloadComponentService. Each run raises a background check counter.
 * Once the counter reaches 3 while the app's package is not on top, the run clears the running
 * game id and kills this app's main and platform.gameplugin processes. After that loop it sets a
 * selfKill flag and returns. Otherwise the run refreshes the top state when the package is on top,
 * marks busy and reposts service.updateTask on the service handler five minutes later.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import java.util.Iterator;

final class UpdateCallbackTask implements Runnable {

    final DownloadComponentService service;

    UpdateCallbackTask(DownloadComponentService service) {
        this.service = service;
    }

    public final void run() {
        this.service.bgCheckCount += 1;
        // Pending posts of updateTask are removed first, so the repost at the end does not stack
        // on an earlier one.
        this.service.handler.removeCallbacks(this.service.updateTask);
        Log.d("DownloadComponentService",
                "mUpdateCallBack enter, bgCheck=" + this.service.bgCheckCount);
        // After repeated checks in the background, the game processes are stopped
        if ((this.service.bgCheckCount >= 3)
                && (!VersionManager.getInstance().isPackageOnTop(this.service.context.getPackageName()))) {
            Log.d("DownloadComponentService", "mUpdateCallBack is not topActivity");
            this.service.getPreferences("excl_lb_gameInfo",
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove(
                    "runningGameId").commit();
            DownloadComponentService.updateTopState(this.service);
            ActivityManager activityManager = (ActivityManager) this.service.getSystemServiceByName(
                    Context.ACTIVITY_SERVICE);
            Iterator itlist = activityManager.getRunningAppProcesses().iterator();
            // Loops until the iterator runs out, killing each process named exactly as the package
            // or as the package plus :platform.gameplugin and leaving others alone.
            while (true) {
                if (!itlist.hasNext()) {
                    this.service.getPreferences("excl_lb_gameInfo",
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove(
                            "runningGameId").commit();
                    this.service.getPreferences("excl_lb_gameInfo",
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean(
                            "selfKill", true).commit();
                    VersionManager.getInstance().conveyAll();
                    // Releases busy state with the same id 1 used by markBusy at the end of a
                    // normal run; this path returns without rescheduling.
                    this.service.callback.releaseBusy(this.service, 1);
                    return;
                }
                ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo) itlist.next();
                if ((info.processName.equals(this.service.context.getPackageName() + ":platform.gameplugin")) || (info.processName.equals(this.service.context.getPackageName()))) {
                    Log.d("DownloadComponentService",
                            "mUpdateCallBack killProcess processName:" + info.processName);
                    Process.killProcess(info.pid);
                }
            }
        }
        if (VersionManager.getInstance().isPackageOnTop(this.service.context.getPackageName())) {
            DownloadComponentService.updateTopState(this.service);
        }
        this.service.callback.markBusy(this.service, 1);
        // 300000 ms is five minutes.
        this.service.handler.postDelayed(this.service.updateTask, 300000L);
    }
}
