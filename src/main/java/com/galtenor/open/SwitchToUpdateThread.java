package com.galtenor.open;

import android.content.Intent;
import android.util.Log;

import com.galtenor.open.platform.NextChapter;

final class SwitchToUpdateThread extends Thread {
    final ComponentConfig detail;
    final PromptActivity promptActivity;

    SwitchToUpdateThread(PromptActivity promptActivity, ComponentConfig componentConfig) {
        this.promptActivity = promptActivity;
        this.detail = componentConfig;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(this.promptActivity, NextChapter.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("gameRunning", true);
        this.promptActivity.startActivity(intent);
        try {
            Thread.sleep(800);
        } catch (Exception e) {
        }
        String broadcastAction = this.promptActivity.getPackageName() + ".action.NextChapter.Download";
        Intent intent2 = new Intent(broadcastAction);
        intent2.putExtra("detail", this.detail);
        intent2.putExtra("dlType", "update");
        this.promptActivity.sendBroadcast(intent2);
        if (this.promptActivity != null) {
            Log.d("PromptActivity", "switchToUpdate finish PromptActivity");
            this.promptActivity.finish();
        }
    }
}
