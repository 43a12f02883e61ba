/*
 * A key listener for a dialog that quits the app when Back is pressed and enabled is true. It
 * always returns false, so the key is never consumed.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyExitListener implements DialogInterface.OnKeyListener {

    final LBMain main;
    final boolean enabled;

    BackKeyExitListener(LBMain main, boolean enabled) {
        this.main = main;
        this.enabled = enabled;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && enabled) {
            main.quitApp();
        }
        return false;
    }
}
