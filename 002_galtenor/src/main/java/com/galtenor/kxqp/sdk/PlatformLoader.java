package com.galtenor.kxqp.sdk;

import android.content.Context;

/**
 * Loads the platform's jars and installs the process hooks. SKELETON
 */
final class PlatformLoader {

    final Context context;

    PlatformLoader(Context context) {
        this.context = context;
    }

    void prepareJars() {
    }

    void loadJar(int type) {
    }

    void onAppCreate(boolean allowCache, String schm) {
    }

    void checkProcessName(String processName) {
    }

    void handleProcessStart(boolean ready) {
    }
}
