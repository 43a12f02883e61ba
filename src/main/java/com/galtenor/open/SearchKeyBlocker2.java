package com.galtenor.open;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SearchKeyBlocker2 implements DialogInterface.OnKeyListener {
    final PromptActivity promptActivity;

    SearchKeyBlocker2(PromptActivity promptActivity) {
        this.promptActivity = promptActivity;
    }

    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return false;
    }
}
