/*
 * A retry button that closes its dialog and posts message 21 to main.handler after 50 ms.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.os.Message;

final class RetryMessageListener implements DialogInterface.OnClickListener {

    final LBMain main;

    RetryMessageListener(LBMain main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Message msg = main.handler.obtainMessage();
        msg.what = 21;
        main.handler.sendMessageDelayed(msg, 50);
    }
}
