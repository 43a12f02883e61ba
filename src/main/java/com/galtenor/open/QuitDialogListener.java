/*
 * A quit button that closes its dialog and then calls main.quitApp.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class QuitDialogListener implements DialogInterface.OnClickListener {

    final LBMain main;

    QuitDialogListener(LBMain main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        main.quitApp();
    }
}
