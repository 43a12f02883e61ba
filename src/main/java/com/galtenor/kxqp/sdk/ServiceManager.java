package com.galtenor.kxqp.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.galtenor.kxqp.sdk.reflect.ReflectionHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the services that ServiceMessageCallback redirects to StubService.
 */
final class ServiceManager {

    static final Map<Object, String> pendingServices = new HashMap<Object, String>();

    // Puts ServiceMessageCallback in front of the process's ActivityThread handler
    void hook() {
        try {
            Object thread = Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null);
            Handler handler = (Handler) ReflectionHelper.getField(thread, "mH");
            if (handler != null && !(ReflectionHelper.getField(handler, "mCallback") instanceof ServiceMessageCallback)) {
                ReflectionHelper.setField(handler, "mCallback", new ServiceMessageCallback(this, handler));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Runs in place of a redirected service: it takes the original name kept by its token and stops
    public static class StubService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();
            String name = pendingServices.remove(ReflectionHelper.getField(this, "mToken"));
            Log.d("ServiceManager", "stub for " + name);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
