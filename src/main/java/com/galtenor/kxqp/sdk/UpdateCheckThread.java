/*
 * Background thread that attaches the SDK manager to its context and queries update info with
 * 3-second connect and read timeouts. It starts one download task for each non-null entry whose
 * size string is not "0", named from the URL's file name and saved under the SDK download path.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * 检查更新线程
 *
 */
final class UpdateCheckThread extends Thread {
    final Context context;

    UpdateCheckThread(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        SdkManager sdkManager = SdkManager.getInstance();
        sdkManager.attach(context);
        BasicHttpParams httpParams = new BasicHttpParams();
        // Both timeouts are in milliseconds: 3000 for connecting and 3000 for each socket read.
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        HttpConnectionParams.setSoTimeout(httpParams, 3000);
        List<UpdateInfo> infos = sdkManager.queryUpdateInfo(httpParams);
        Log.d(GameSdk.TAG, "check size:" + infos.size());
        for (UpdateInfo updateInfo : infos) {
            if (updateInfo == null) {
                continue;
            }
            // Size is compared as a string, and only the exact text "0" counts as nothing to
            // download.
            if (!updateInfo.size.equals("0")) {
                Log.d(GameSdk.TAG,"check update updateInfo.type:" + updateInfo.type);
                String fileName = GameSdk.getApkName(updateInfo.url);
                // Every field of the entry is passed on, so the task receives the version, force
                // flag, md5 and size unchanged.
                DownloadTask dl = new DownloadTask(context, updateInfo.url, fileName, GameSdk.getDownLoadApkPath(), updateInfo.md5, updateInfo.type, updateInfo.version, updateInfo.force, updateInfo.size);
                dl.start();
            }
        }
    }

}
