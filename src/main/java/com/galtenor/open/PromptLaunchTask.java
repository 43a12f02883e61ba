/*
 * Opens PromptActivity from the service with the detail config and dataConnection flag copied from
 * BGService.lastIntent, then clears promptScheduled so a later watch can schedule another prompt.
 */
package com.galtenor.open;

import android.content.Intent;

final class PromptLaunchTask implements Runnable {
    final TopActivityWatchTask task;

    PromptLaunchTask(TopActivityWatchTask task) {
        this.task = task;
    }

    public final void run() {
        // Reads lastIntent when this runs, not when it was scheduled; a missing dataConnection
        // extra becomes false.
        ComponentConfig detail = (ComponentConfig) BGService.lastIntent.getSerializableExtra("detail");
        boolean dataConnection = BGService.lastIntent.getBooleanExtra("dataConnection", false);
        Intent intent = new Intent(this.task.service.context, PromptActivity.class);
        // required when starting an activity from a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("detail", detail);
        intent.putExtra("dataConnection", dataConnection);
        this.task.service.startActivity(intent);
        BGService.promptScheduled = false;
    }
}
