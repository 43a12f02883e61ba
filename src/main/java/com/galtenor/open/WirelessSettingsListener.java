/*
 * Opens the system wireless settings in a new task and then quits the app. The settings screen is
 * started before quitApp runs.
 */
package com.galtenor.open;

import android.content.DialogInterface;
import android.content.Intent;

final class WirelessSettingsListener implements DialogInterface.OnClickListener {

    final LBMain main;

    WirelessSettingsListener(LBMain main) {
        this.main = main;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        main.startActivity(intent);
        main.quitApp();
    }
}
