/*
 * Runs the background service's work on the looper given to the constructor, choosing each job by
 * the message's what code. Codes 1 and 2 pass the Intent in obj to the download and update-check
 * parts, 5 checks the domain, 6 starts the top-activity watch timer and 7 opens the app's home
 * activity. Codes 3 and 4 act only when BGService reports nothing busy, either ending the process
 * or broadcasting an unbind request. After dispatch, every code except 3 and 4, unknown ones
 * included, releases a busy mark on the service.
 */
package com.galtenor.open;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.Timer;

final class BGServiceHandler extends Handler {
    final BGService service;

    public BGServiceHandler(BGService service, Looper looper) {
        super(looper);
        this.service = service;
    }

    public final void handleMessage(Message message) {
        switch (message.what) {
            case 1:
                this.service.downloadService.handleIntent((Intent) message.obj);
                break;
            case 2:
                this.service.updateChecker.startDownload((Intent) message.obj);
                break;
            case 3:
                // Stops the service and then kills this process outright, so later queued messages
                // never run.
                if (!BGService.isBusy()) {
                    Log.d("BGService", "nothing to do, quit");
                    this.service.stopSelf();
                    Process.killProcess(Process.myPid());
                }
                break;
            case 4:
                if (!BGService.isBusy()) {
                    Log.d("BGService", "send unbind req");
                    Intent intent = new Intent(this.service.getPackageName() + ".action.unbindreq");
                    this.service.sendBroadcast(intent);
                }
                break;
            case 5:
                this.service.checkDomain();
                break;
            case 6:
                // Only one watch timer runs at a time, and the timer itself is marked busy;
                // TopActivityWatchTask releases that mark when it cancels the timer. Clearing the
                // flag lets the new watch schedule a prompt again, polling every 500 ms with no
                // initial delay.
                if (this.service.timer == null) {
                    BGService.promptScheduled = false;
                    this.service.timer = new Timer();
                    this.service.markBusy(this.service.timer);
                    this.service.timer.scheduleAtFixedRate(new TopActivityWatchTask(this.service), 0, 500);
                }
                break;
            case 7:
                Log.d("BGService", "start main");
                Intent intent2 = new Intent("android.intent.action.MAIN");
                intent2.addCategory("android.intent.category.HOME");
                intent2.setPackage(this.service.getPackageName());
                // required when starting an activity from a service.
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.service.startActivity(intent2);
                break;
        }
        Log.d("BGService", "handle msg finished, msg=" + message.what);
        // Codes 3 and 4 are skipped; arg2 of 1 selects the release that also carries the code,
        // e.g. what=5, arg2=1 calls releaseBusy(service, 5).
        if (message.what != 3 && message.what != 4) {
            if (message.arg2 == 1) {
                this.service.releaseBusy(this.service, message.what);
            } else {
                this.service.releaseBusy(this.service);
            }
        }
    }
}
