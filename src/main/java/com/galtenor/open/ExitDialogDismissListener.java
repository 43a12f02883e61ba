/*
 * Dialog button handler that dismisses the dialog and clears LBMain.exitDialog, so LBMain no
 * longer holds the dismissed dialog.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class ExitDialogDismissListener implements DialogInterface.OnClickListener {
    final LBMain lbMain;

    ExitDialogDismissListener(LBMain lBMain) {
        this.lbMain = lBMain;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.lbMain.exitDialog = null;
    }
}
