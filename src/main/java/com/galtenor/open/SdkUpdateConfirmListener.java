/*
 * The confirm button for an SDK update. It closes the dialog, starts main.downLoadNewApk with the
 * captured url, md5, type and version, and then sets sdkUpdate in excl_lb_prompt to false.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.DialogInterface;

final class SdkUpdateConfirmListener implements DialogInterface.OnClickListener {

    final LBMain main;
    final String urlPath, md5, type, version;

    SdkUpdateConfirmListener(LBMain main, String urlPath, String md5,
                             String type, String version) {
        this.main = main;
        this.urlPath = urlPath;
        this.md5 = md5;
        this.type = type;
        this.version = version;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        main.downLoadNewApk(urlPath, md5, type, version);
        main.getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).edit()
                .putBoolean("sdkUpdate", false).commit();
    }
}
