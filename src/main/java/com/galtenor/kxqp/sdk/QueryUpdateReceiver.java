/*
 * One-shot receiver: on the update-info action it hands the result code, default 1, to the
 * callback. It then removes the stored queryUpdateResult preference and unregisters itself through
 * the stored context, which must therefore be the context it was registered on.
 */
package com.galtenor.kxqp.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 检查更新 BroadcastReceiver
 *
 */

final class QueryUpdateReceiver extends BroadcastReceiver {

    final IQueryUpdateCallback callback;

    final Context context;

    QueryUpdateReceiver(IQueryUpdateCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Other actions are ignored and leave the receiver registered.
        if (intent.getAction().equals("com.galtenor.open.action.updateInfo")) {
            int infoType = intent.getIntExtra("result", 1);
            callback.onUpdateResult(infoType);
            this.context.getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("queryUpdateResult").commit();
            this.context.unregisterReceiver(this);
        }
    }

}
