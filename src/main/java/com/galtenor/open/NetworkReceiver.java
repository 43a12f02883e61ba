/*
 * Broadcast receiver that, on a connectivity change with an active connected network, wakes every
 * thread waiting on the service's connectivityManager monitor and then calls
 * BGService.onNetworkChanged. The service field has to be set before a broadcast arrives, because
 * onReceive dereferences it.
 */
package com.galtenor.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

final class NetworkReceiver extends BroadcastReceiver {
    BGService service;

    NetworkReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.e("BGService", "DataStateReceiver intent=" + intent.getAction());
        if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            // notifyAll requires this monitor to be held, so the check and the wake-up share one
            // synchronized block; a lost connection wakes no one.
            synchronized (this.service.connectivityManager) {
                boolean connected = false;
                NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                if (ni != null && ni.isConnected()) {
                    connected = true;
                }
                if (connected) {
                    this.service.connectivityManager.notifyAll();
                    BGService.onNetworkChanged(this.service);
                }
            }
        }
    }
}
