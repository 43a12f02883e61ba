/*
 * Runnable that logs LBMain's kxqp reference and calls finish on that kxqp object, not on the
 * LBMain itself.
 */
package com.galtenor.open;

import android.util.Log;

final class FinishRunnable implements Runnable {
    final LBMain lbMain;

    FinishRunnable(LBMain lBMain) {
        this.lbMain = lBMain;
    }

    @Override
    public final void run() {
        Log.d("", "FinishCallBack: finish activity kxqp=" + this.lbMain.kxqp);
        this.lbMain.kxqp.finish();
    }
}
