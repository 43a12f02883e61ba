/*
 * Background loop that raises LBMain.iCount toward 100 in three phases over FIRST_READY_TIME
 * seconds, one step every 200 ms, and posts each changed value to LBMain.handler as message 22
 * while the first progress bar is visible on screen. Setting stopProgress ends it after the
 * current sleep.
 */
package com.galtenor.open;

import android.os.Message;
import android.view.View;

final class ProgressRunnable implements Runnable {
    final LBMain lbMain;

    ProgressRunnable(LBMain lBMain) {
        this.lbMain = lBMain;
    }

    @Override
    public final void run() {
        int nowProgress = 0;
        try {
            for (int iTiming = 0; iTiming <= (this.lbMain.FIRST_READY_TIME * 1000) / 200; iTiming++) {
                Thread.sleep(200);
                if (this.lbMain.stopProgress) {
                    return;
                }
                // nPjs is a third of the tick count, and the phase is picked from the previous
                // iCount: with FIRST_READY_TIME 3 the ticks run 0 to 15, nPjs is 5, and iCount
                // reaches 50 at tick 5, 80 at tick 10 and 100 at tick 15.
                float nPjs = ((float) (this.lbMain.FIRST_READY_TIME * 1000)) / 600.0f;
                if (this.lbMain.iCount < 50) {
                    this.lbMain.iCount = (int) ((50.0f / nPjs) * ((float) iTiming));
                } else if (this.lbMain.iCount < 80) {
                    this.lbMain.iCount = 50 + ((int) ((30.0f / nPjs) * (((float) iTiming) - nPjs)));
                } else {
                    this.lbMain.iCount = 80 + ((int) ((20.0f / nPjs) * (((float) iTiming) - (2.0f * nPjs))));
                }
                // Sends only a changed value and only while the bar is actually shown, so the
                // handler isn't flooded with repeats.
                if (nowProgress != this.lbMain.iCount && this.lbMain.firstProgressBar != null && this.lbMain.firstProgressBar.getVisibility() == View.VISIBLE && this.lbMain.firstProgressBar.isShown()) {
                    nowProgress = this.lbMain.iCount;
                    Message msg = this.lbMain.handler.obtainMessage();
                    msg.what = 22;
                    msg.arg1 = this.lbMain.iCount;
                    this.lbMain.handler.sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
