/*
 * Dialog button handler that dismisses the dialog and finishes PromptActivity, then also calls
 * quitApp when quitAfterFinish was set at construction.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class PromptFinishListener implements DialogInterface.OnClickListener {
    final PromptActivity promptActivity;
    final boolean quitAfterFinish;

    PromptFinishListener(PromptActivity promptActivity, boolean quitAfterFinish) {
        this.promptActivity = promptActivity;
        this.quitAfterFinish = quitAfterFinish;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // finish comes before quitApp, so the prompt closes on both paths.
        this.promptActivity.finish();
        if (this.quitAfterFinish) {
            this.promptActivity.quitApp();
        }
    }
}
