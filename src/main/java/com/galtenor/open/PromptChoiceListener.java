/*
 * Dialog button handler for the component prompt. With showUpdate it restarts the app when
 * PromptActivity.alreadyDownloaded is true for the detail and otherwise starts the component
 * thread; without it, it starts a download only when that check is false and always finishes the
 * prompt. Either way it then resets gameUpdate to false in excl_lb_prompt.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

final class PromptChoiceListener implements DialogInterface.OnClickListener {
    final ComponentConfig detail;
    final PromptActivity promptActivity;
    final boolean showUpdate;

    PromptChoiceListener(PromptActivity promptActivity, boolean showUpdate, ComponentConfig detail) {
        this.promptActivity = promptActivity;
        this.showUpdate = showUpdate;
        this.detail = detail;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (this.showUpdate) {
            if (PromptActivity.alreadyDownloaded(this.detail)) {
                this.promptActivity.restartApp();
            } else {
                this.promptActivity.startComponentThread(this.detail);
            }
        } else {
            if (!PromptActivity.alreadyDownloaded(this.detail)) {
                this.promptActivity.downloadComponent(this.detail);
            }
            this.promptActivity.finish();
        }
        // Runs after finish, which only schedules the activity's teardown, so its preferences are
        // still reachable here.
        SharedPreferences prefs = this.promptActivity.getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("gameUpdate", false);
        editor.commit();
    }
}
