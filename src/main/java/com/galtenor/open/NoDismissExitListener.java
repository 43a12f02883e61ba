/*
 * Quits the app without dismissing the dialog first, unlike ConfirmExitListener.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class NoDismissExitListener implements DialogInterface.OnClickListener {

    final LBMain main;

    NoDismissExitListener(LBMain main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        main.quitApp();
    }
}
