/*
 * Runs the delayed check that BGReceiver posts after network events, using the context BGReceiver
 * saved. When the active network is both available and connected, it compares the bundled assets
 * under extract/3rd with the extraction preferences. Depending on the result, it may start the
 * version-check service with checkPeriod set.
 */
package com.galtenor.open.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

final class NetworkCheckHandler extends Handler
{
    @Override
    public final void handleMessage(final Message message) {
        Log.d("BGReceiver", "BGReceiver handleMessage enter");
        final NetworkInfo activeNetworkInfo = ((ConnectivityManager)BGReceiver.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return;
        }
        Log.d("BGReceiver", "BGReceiver handleMessage networkInfo != null");
        int connected;
        // Both must hold; a network that is available but not yet connected ends the check here.
        if (activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
            connected = 1;
        }
        else {
            connected = 0;
        }
        if (connected == 0) {
            return;
        }
        try {
            final SharedPreferences sharedPreferences = BGReceiver.context.getSharedPreferences("excl_lb_extractInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            final String resExtracted = sharedPreferences.getString("resExtracted", null);
            final AssetManager assets = BGReceiver.context.getResources().getAssets();
            final String[] configs = assets.list("extract/3rd/config");
            // Components are listed from extract/3rd/jar, falling back to extract/3rd/apk when jar
            // has none.
            String[] components = assets.list("extract/3rd/jar");
            if (components.length == 0) {
                components = assets.list("extract/3rd/apk");
            }
            // The service starts unless there is exactly one bundled config, nothing extracted yet
            // and at least one component. One config, no resExtracted and two jars skips it; the
            // same after extraction runs it.
            if (configs.length != 1 || configs.length == 1 && (resExtracted != null || components.length == 0)) {
                Log.d("BGReceiver", "BGReceiver handleMessage start dlcs");
                final Intent intent = new Intent("com.galtenor.open.action.gameverchk");
                intent.setPackage(BGReceiver.context.getPackageName());
                intent.putExtra("checkPeriod", true);
                BGReceiver.context.startService(intent);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
