/*
 * Service binding callback that publishes the bound binder, wrapped by
 * DownloadComponentStub.asInterface, into the static LBMain.ids on connect and sets it back to
 * null on disconnect, so any code reading LBMain.ids has to allow for null.
 */
package com.galtenor.open;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class IdsServiceConnection implements ServiceConnection {
    final LBMain lbMain;

    IdsServiceConnection(LBMain lBMain) {
        this.lbMain = lBMain;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        LBMain.ids = DownloadComponentStub.asInterface(service);
        Log.d("", "onServiceConnected: ids = " + LBMain.ids);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.d("", "onServiceDisconnected: ids = " + LBMain.ids);
        LBMain.ids = null;
    }
}
