/*
 * Dialog key listener that consumes the search key, press and release alike; every other key is
 * left to the dialog's default handling.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class PromptSearchKeyBlocker implements DialogInterface.OnKeyListener {
    final PromptActivity promptActivity;

    PromptSearchKeyBlocker(PromptActivity promptActivity) {
        this.promptActivity = promptActivity;
    }

    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
