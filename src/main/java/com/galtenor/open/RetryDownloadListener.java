/*
 * The positive button of DownloadReceiver's retry dialog. It starts the same download again and,
 * when an update is required, shows a progress dialog on main.kxqp.
 */
package com.galtenor.open;

import android.app.ProgressDialog;
import android.content.DialogInterface;

final class RetryDownloadListener implements DialogInterface.OnClickListener {

    final DownloadReceiver receiver;
    final String urlPath, md5, type, version;

    RetryDownloadListener(DownloadReceiver receiver, String urlPath, String md5,
                          String type, String version) {
        this.receiver = receiver;
        this.urlPath = urlPath;
        this.md5 = md5;
        this.type = type;
        this.version = version;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        receiver.main.downLoadNewApk(urlPath, md5, type, version);
        if (receiver.main.isNeedUpdate) {
            // After a finished broadcast hides it, downloadProgress can be non-null but not
            // showing. In that case a new dialog replaces the field.
            if (receiver.main.downloadProgress == null || (!receiver.main.downloadProgress.isShowing())) {
                int downloading = receiver.main.getResources().getIdentifier("lebian_downloading",
                        "string", receiver.main.getPackageName());
                int waiting = receiver.main.getResources().getIdentifier("lebian_please_wait",
                        "string", receiver.main.getPackageName());
                // The last two arguments make the dialog determinate and not cancelable, so Back
                // does not close it.
                receiver.main.downloadProgress = ProgressDialog.show(receiver.main.kxqp,
                        receiver.main.getResources().getString(downloading),
                        receiver.main.getResources().getString(waiting), false, false);
            }
        }
    }
}
