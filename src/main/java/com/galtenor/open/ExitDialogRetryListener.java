/*
 * Dialog button handler that dismisses the dialog and then calls LBMain.quitApp, the same two
 * steps as the exit click listener.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class ExitDialogRetryListener implements DialogInterface.OnClickListener {
    final LBMain lbMain;

    ExitDialogRetryListener(LBMain lBMain) {
        this.lbMain = lBMain;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.lbMain.quitApp();
    }
}
