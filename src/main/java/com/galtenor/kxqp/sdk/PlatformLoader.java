package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galtenor.kxqp.sdk.reflect.ReflectionHelper;

import java.io.File;
import java.lang.reflect.Proxy;

import dalvik.system.DexClassLoader;

/**
 * Loads the platform's jars and installs the process hooks.
 */
final class PlatformLoader {

    private static final String TAG = "PlatformLoader";

    final Context context;

    PlatformLoader(Context context) {
        this.context = context;
    }

    // Same preparation as the one done before KXQPApplication.loadPlatform
    void prepareJars() {
        GameSdk.getInstance().extractSDK(context);
    }

    // Puts the platform jar (0: kxqpplatform.jar, else main.jar) in front of the app's class loader
    void loadJar(int type) {
        String cachePath = "/data/data/" + context.getPackageName() + "/.platformcache/";
        String name = type == 0 ? "kxqpplatform.jar" : "main.jar";
        File jar = new File(cachePath + "tmp/" + (type == 0 ? "vm/" : "main/") + name);
        if (!jar.exists()) {
            jar = new File(cachePath + name);
        }
        ClassLoader appLoader = context.getApplicationContext().getClassLoader();
        ClassLoader loader = new DexClassLoader(jar.getPath(), cachePath, cachePath, appLoader.getParent());
        ReflectionHelper.setField(appLoader, "parent", loader);
    }

    void onAppCreate(boolean allowCache, String schm) {
        Log.d(TAG, "onAppCreate allowCache=" + allowCache + ", schm=" + schm);
        installHooks(false);
    }

    // Processes other than the main one do not run services from outside com.galtenor.
    void checkProcessName(String processName) {
        installHooks(processName != null && !processName.equals(context.getPackageName()));
    }

    // A process that starts a game apk inside the platform
    void handleProcessStart(boolean ready) {
        if (ready) {
            installHooks(true);
        }
    }

    private void installHooks(boolean stubServices) {
        CrashHandler.getInstance().init(context);
        try {
            Object singleton = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? ReflectionHelper.getStaticField("android.app.ActivityManager", "IActivityManagerSingleton")
                    : ReflectionHelper.getStaticField("android.app.ActivityManagerNative", "gDefault");
            Object am = Class.forName("android.util.Singleton").getMethod("get").invoke(singleton);
            if (am != null && (!Proxy.isProxyClass(am.getClass()) || !(Proxy.getInvocationHandler(am) instanceof IntentHookHandler))) {
                Class<?> iface = Class.forName("android.app.IActivityManager");
                ReflectionHelper.setField(singleton, "mInstance", Proxy.newProxyInstance(iface.getClassLoader(),
                        new Class[] {iface}, new IntentHookHandler(am)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (stubServices) {
            new ServiceManager().hook();
        }
    }
}
