/*
 * A dialog key listener that returns true only for the Search key, so that key is consumed. Every
 * other key, Back included, passes through.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SearchKeyBlocker implements DialogInterface.OnKeyListener {

    final LBMain main;

    SearchKeyBlocker(LBMain main) {
        this.main = main;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
