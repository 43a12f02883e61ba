package com.galtenor.open;

import android.content.DialogInterface;

final class PromptFinishListener implements DialogInterface.OnClickListener {
    final PromptActivity promptActivity;
    final boolean runAfterFinish;

    PromptFinishListener(PromptActivity promptActivity, boolean z) {
        this.promptActivity = promptActivity;
        this.runAfterFinish = z;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.promptActivity.finish();
        if (this.runAfterFinish) {
            this.promptActivity.quitApp();
        }
    }
}
