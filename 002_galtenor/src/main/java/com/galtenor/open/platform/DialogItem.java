package com.galtenor.open.platform;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog that DialogBuilder creates; its buttons hand it to the builder's listeners.
 */
final class DialogItem extends Dialog {

    DialogItem(Context context) {
        super(context);
    }
}
