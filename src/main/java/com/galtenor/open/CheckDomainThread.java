/*
 * The thread that BGService.checkDomain starts. It runs VersionManager.querySpareDomain with
 * 60-second connect and read timeouts and keeps an unkeyed busy mark on the service while it does.
 */
package com.galtenor.open;

import android.util.Log;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class CheckDomainThread extends Thread {

    final BGService service;

    CheckDomainThread(BGService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        Log.d("BGService", "checkDomain entered @" + this);
        // Passing the thread as the object only changes the class name in the log; the mark itself
        // goes into the shared busyCount.
        service.markBusy(this);
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        VersionManager.getInstance().querySpareDomain(params);
        service.releaseBusy(this);
    }
}
