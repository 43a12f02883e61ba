/*
 * Handles three download broadcasts for LBMain. A finished download hides the progress and
 * download dialogs, stops if the game is running, and checks the file with checkApkIsOk. A valid
 * apk leads to the install dialog; a failed check clears saved state, deletes the file and offers
 * a retry. An error is sent to GameUtil as message 3, and progress is posted to main.handler as
 * message 11.
 */
package com.galtenor.open;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import java.io.File;

final class DownloadReceiver extends BroadcastReceiver {

    final LBMain main;

    DownloadReceiver(LBMain main) {
        this.main = main;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("com.galtenor.open.download.finished")) {
            if (main.downloadProgress != null) {
                if (main.downloadProgress.isShowing()) {
                    // hide keeps the dialog object, so downloadProgress stays non-null but not
                    // showing, and RetryDownloadListener then creates a new one.
                    main.downloadProgress.hide();
                }
            }

            if (main.downloadDialog != null) {
                if (main.downloadDialog.isShowing()) {
                    main.downloadDialog.hide();
                }
            }
            boolean gameRunning = main.vm.isGameRunning("20000");
            // While the game is running, the method returns with the dialogs hidden and the file
            // left unchecked and in place.
            if (gameRunning) {
                return;
            }

            // The directory and file name are joined with the platform separator, for example "dl"
            // and "a.apk" become "dl/a.apk".
            String filePath = intent.getStringExtra("filepath") + File.separator +
                    intent.getStringExtra("filename");
            String urlPath = intent.getStringExtra("urlpath");
            String md5 = intent.getStringExtra("md5");
            String type = intent.getStringExtra("type");
            String version = intent.getStringExtra("version");
            boolean isValidApk = main.checkApkIsOk(type, filePath, md5, version);
            if (isValidApk) {
                Log.d("KXQP", "fileName=" + filePath + ",isNeedUpdate=" + main.isNeedUpdate + ", type = " + type);
                // Only type "apk" leads to the install dialog; a valid file of any other type gets
                // no further action here.
                if (type.equals("apk")) {
                    main.showInstallDialog(type, version, urlPath, 0, main.isNeedUpdate, md5);
                }
            } else {
                // The whole excl_lb_kxqp preferences file is cleared, not only the entries for
                // this download.
                SharedPreferences.Editor saveEdit = main.getSharedPreferences("excl_lb_kxqp", Context.MODE_MULTI_PROCESS).edit();
                saveEdit.clear();
                saveEdit.commit();
                File file = new File(filePath);
                file.delete();

                AlertDialog.Builder builder = new AlertDialog.Builder(main.kxqp);
                String packageName = main.getPackageName();
                // Strings are looked up by name at run time. A name that is missing gives id 0,
                // and getString(0) then throws Resources.NotFoundException.
                int idError = main.getResources().getIdentifier("lebian_ds_error_dload_failed",
                        "string", packageName);
                builder.setTitle(main.getResources().getString(idError));

                int idMsg = main.getResources().getIdentifier("lebian_do_you_want_to_retry",
                        "string", packageName);
                builder.setMessage(main.getResources().getString(idMsg));

                int idOK = main.getResources().getIdentifier("lebian_button_ok", "string", packageName);
                // The retry keeps the same url, md5, type and version, so the download is repeated
                // unchanged.
                builder.setPositiveButton(main.getResources().getString(idOK),
                        new RetryDownloadListener(this,
                                urlPath, md5, type, version));

                int idCancel = main.getResources().getIdentifier("lebian_button_cancel",
                        "string", packageName);
                builder.setNegativeButton(main.getResources().getString(idCancel),
                        new CancelRetryListener(this));

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        } else if (action.equals("com.galtenor.open.download.error")) {
            String error = intent.getStringExtra("error");
            Message message = new Message();
            message.what = 3;
            message.obj = error;
            GameUtil.getIntance().sendMessage(message);
            // When an update is required, a failed download ends the app after GameUtil has been
            // told.
            if (main.isNeedUpdate) {
                main.quitApp();
            }
        } else if (action.equals("com.galtenor.open.download.progress")) {
            // A missing "progress" extra is reported as 0.
            int progress = intent.getIntExtra("progress", 0);
            Log.d("KXQP", "DownloadCompleteReceiver progress=" + progress);
            Message message = main.handler.obtainMessage();
            message.what = 11;
            message.arg1 = progress;
            main.handler.sendMessage(message);
        }
    }
}
