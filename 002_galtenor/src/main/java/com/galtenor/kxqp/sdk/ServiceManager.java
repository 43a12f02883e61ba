package com.galtenor.kxqp.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the services that ServiceMessageCallback redirects to StubService. SKELETON
 */
final class ServiceManager {

    static final Map<Object, String> pendingServices = new HashMap<Object, String>();

    public static class StubService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
