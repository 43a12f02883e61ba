/*
 * An install button that closes its dialog and opens the package installer on the apk file. The
 * file path is built from main.getDownLoadApkPath and the apk name that main derives from the url.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

final class InstallApkListener implements DialogInterface.OnClickListener {

    final LBMain main;
    final String url;

    InstallApkListener(LBMain main, String url) {
        this.main = main;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        File file = new File(main.getDownLoadApkPath() + File.separator
                + main.getApkName(url));
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK starts the installer in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        main.startActivity(intent);
    }
}
