/*
 * The Cancel button of the retry dialog that DownloadReceiver builds. It closes the dialog and
 * quits only when main.isNeedUpdate is set.
 */
package com.galtenor.open;

import android.content.DialogInterface;

final class CancelRetryListener implements DialogInterface.OnClickListener {

    final DownloadReceiver receiver;

    CancelRetryListener(DownloadReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (receiver.main.isNeedUpdate) {
            receiver.main.quitApp();
        }
    }
}
