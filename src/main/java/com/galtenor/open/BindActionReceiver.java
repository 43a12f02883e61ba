/*
 * Turns two broadcast actions into calls on the LBMain it was built with: bindreq calls bindBG and
 * unbindreq calls unbindBG.
 */
package com.galtenor.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class BindActionReceiver extends BroadcastReceiver
{
    final LBMain lbMain;

    BindActionReceiver(final LBMain lbMain) {
        super();
        this.lbMain = lbMain;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Both action names are the host package name plus a suffix, so the match follows whatever
        // package the app runs under. Any other action falls through and does nothing.
        if (action.equals(this.lbMain.getPackageName() + ".action.bindreq")) {
            this.lbMain.bindBG();
            return;
        }
        if (action.equals(this.lbMain.getPackageName() + ".action.unbindreq")) {
            this.lbMain.unbindBG();
        }
    }
}
