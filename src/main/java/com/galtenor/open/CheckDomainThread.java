package com.galtenor.open;

import android.util.Log;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class CheckDomainThread extends Thread {

    final BGService service;

    CheckDomainThread(BGService s) {
        this.service = s;
    }

    @Override
    public final void run() {
        Log.d("BGService", "checkDomain entered @" + this);
        service.handle(this);
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 60000);
        HttpConnectionParams.setSoTimeout(params, 60000);
        VersionManager.getInstance().querySpareDomain(params);
        service.post(this);
    }
}
