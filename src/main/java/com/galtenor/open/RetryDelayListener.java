/*
 * A retry button that closes its dialog and posts message 21 to main.handler after 50 ms.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.os.Message;

final class RetryDelayListener implements DialogInterface.OnClickListener {

    final LBMain main;

    RetryDelayListener(LBMain main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Message msg1 = main.handler.obtainMessage();
        msg1.what = 21;
        main.handler.sendMessageDelayed(msg1, 50);
    }
}
