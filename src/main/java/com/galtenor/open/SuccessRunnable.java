/*
 * Runnable that records a successful crash test by setting success to true in excl_lb_crash, which
 * lets ResumeThread start the third-party game whatever the unsupported count is.
 */
package com.galtenor.open;

import android.content.Context;
import android.os.Build;
import android.util.Log;

final class SuccessRunnable implements Runnable {
    final LBMain lbMain;

    SuccessRunnable(LBMain lBMain) {
        this.lbMain = lBMain;
    }

    @Override
    public final void run() {
        Log.d("", "mSuccessCallback:  kxqp=" + this.lbMain.kxqp);
        this.lbMain.getSharedPreferences("excl_lb_crash", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean("success", true).commit();
    }
}
