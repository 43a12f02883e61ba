/*
 * A click handler for a retry dialog. When forceUpdate is "1" it quits the app; otherwise it posts
 * message 21 to main.handler after 50 ms.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.os.Message;

final class ButtonRetryListener implements DialogInterface.OnClickListener {

    final LBMain main;
    final String forceUpdate;

    ButtonRetryListener(LBMain main, String forceUpdate) {
        this.main = main;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // forceUpdate must not be null, because equals is called on it.
        if(forceUpdate.equals("1")) {
            main.quitApp();
        }else{
            Message msg1 = main.handler.obtainMessage();
            msg1.what = 21;
            main.handler.sendMessageDelayed(msg1, 50);
        }
    }
}
