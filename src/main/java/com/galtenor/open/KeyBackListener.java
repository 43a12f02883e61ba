/*
 * Dialog key listener that quits the app through LBMain.quitApp when the back key arrives and
 * backEnabled was set at construction.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class KeyBackListener implements DialogInterface.OnKeyListener {
    final boolean backEnabled;
    final LBMain lbMain;

    KeyBackListener(LBMain lBMain, boolean backEnabled) {
        this.lbMain = lBMain;
        this.backEnabled = backEnabled;
    }

    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK || !this.backEnabled) {
            return false;
        }
        this.lbMain.quitApp();
        // Returns false even after quitting, so the dialog's own back-key handling still runs.
        return false;
    }
}
