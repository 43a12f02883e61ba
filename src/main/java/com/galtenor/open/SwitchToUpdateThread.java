/*
 * Background step that opens NextChapter in a new task with gameRunning set, waits 800 ms, then
 * broadcasts the package-scoped NextChapter.Download action carrying the component detail and
 * dlType update, and finally finishes the prompt activity.
 */
package com.galtenor.open;

import android.content.Intent;
import android.util.Log;

import com.galtenor.open.platform.NextChapter;

final class SwitchToUpdateThread extends Thread {
    final ComponentConfig detail;
    final PromptActivity promptActivity;

    SwitchToUpdateThread(PromptActivity promptActivity, ComponentConfig detail) {
        this.promptActivity = promptActivity;
        this.detail = detail;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(this.promptActivity, NextChapter.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("gameRunning", true);
        this.promptActivity.startActivity(intent);
        try {
            // The pause sits between the start and the broadcast, so a receiver the started
            // activity registers within 800 ms can catch it; a normal broadcast isn't kept for
            // receivers registered later.
            Thread.sleep(800);
        } catch (Exception e) {
        }
        String broadcastAction = this.promptActivity.getPackageName() + ".action.NextChapter.Download";
        Intent downloadIntent = new Intent(broadcastAction);
        downloadIntent.putExtra("detail", this.detail);
        downloadIntent.putExtra("dlType", "update");
        this.promptActivity.sendBroadcast(downloadIntent);
        if (this.promptActivity != null) {
            Log.d("PromptActivity", "switchToUpdate finish PromptActivity");
            this.promptActivity.finish();
        }
    }
}
