/*
 * Runnable that marks LBMain paused through mStatePaused and hides the first-launch text and
 * progress bar with GONE, skipping either view when it is null.
 */
package com.galtenor.open;

import android.util.Log;
import android.view.View;

final class PauseCallback implements Runnable {
    final LBMain lbMain;

    PauseCallback(LBMain lBMain) {
        this.lbMain = lBMain;
    }

    @Override
    public final void run() {
        Log.d("", "PauseCallback kxqp=" + this.lbMain.kxqp);
        this.lbMain.mStatePaused = true;
        if (this.lbMain.firstText != null) {
            this.lbMain.firstText.setVisibility(View.GONE);
        }
        if (this.lbMain.firstProgressBar != null) {
            this.lbMain.firstProgressBar.setVisibility(View.GONE);
        }
    }
}
