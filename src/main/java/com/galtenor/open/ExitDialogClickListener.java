/*
 * Dialog button handler that dismisses the dialog first and then asks the owning LBMain to quit
 * through quitApp.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class ExitDialogClickListener implements DialogInterface.OnClickListener {
    final LBMain lbMain;

    ExitDialogClickListener(LBMain lBMain) {
        this.lbMain = lBMain;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.lbMain.quitApp();
    }
}
