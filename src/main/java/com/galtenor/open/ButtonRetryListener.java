package com.galtenor.open;

import android.content.DialogInterface;
import android.os.Message;

final class ButtonRetryListener implements DialogInterface.OnClickListener {

    final LBMain main;
    final String flag;

    ButtonRetryListener(LBMain main, String flag) {
        this.main = main;
        this.flag = flag;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if(flag.equals("1")) {
            main.quitApp();
        }else{
            Message msg1 = main.handler.obtainMessage();
            msg1.what = 21;
            main.handler.sendMessageDelayed(msg1, 50);
        }
    }
}
