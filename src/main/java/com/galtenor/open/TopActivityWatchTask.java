/*
 * Polls on a Timer thread to decide whether to show PromptActivity. It stops the watch once a
 * prompt is scheduled or already on screen, and otherwise schedules one when the app is in the
 * foreground and BGService holds a last intent.
 */
package com.galtenor.open;

import android.util.Log;

import java.util.TimerTask;

final class TopActivityWatchTask extends TimerTask {
    final BGService service;

    TopActivityWatchTask(BGService service) {
        this.service = service;
    }
	
    public final void run() {
        String topActivity = GameUtil.getTopActivity(this.service.context);
        Log.d("BGService", "finished = " + BGService.promptScheduled);
        // Stops when a prompt is pending, or when the top activity name contains NextChapter or
        // equals PromptActivity; a null name does not stop it.
        if (BGService.promptScheduled || !(topActivity == null || !topActivity.contains("NextChapter") && !topActivity.equals("com.galtenor.open.PromptActivity"))) {
            if (this.service.timer != null) {
                this.service.releaseBusy(this.service.timer);
                this.service.timer.cancel();
                this.service.timer = null;
            }
        } else if (GameUtil.isForwardground(this.service.context) && BGService.lastIntent != null) {
            Log.d("BGService", "topActivity = " + topActivity);
            // Skips only this tick while KXQP is on top; the timer keeps polling.
            if (topActivity != null && topActivity.equals("com.galtenor.open.KXQP")) {
                return;
            }
            BGService.promptScheduled = true;
            if (this.service.timer != null) {
                this.service.releaseBusy(this.service.timer);
                this.service.timer.cancel();
                this.service.timer = null;
            }
            // The prompt opens 3000 ms later on the main handler, and PromptLaunchTask clears the
            // flag again.
            this.service.mainHandler.postDelayed(new PromptLaunchTask(this), 3000);
        }
    }
}
