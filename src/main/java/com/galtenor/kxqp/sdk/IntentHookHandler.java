/*
 * Acts as a proxy invocation handler that intercepts two calls by name and sends them to private
 * methods of the same name found by reflection; every other call goes to the wrapped target.
 * startActivity redirects an intent aimed at the SDK entry activity to the original entry activity
 * when it carries both wx_token and wx_callback extras. broadcastIntent returns 0 without
 * forwarding shortcut-install broadcasts unless their component class is com.galtenor.open.KXQP.
 * Exceptions from the target are rethrown unwrapped.
 */
package com.galtenor.kxqp.sdk;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.galtenor.kxqp.sdk.reflect.ReflectionHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Intent hook handler
 *
 */

final class IntentHookHandler extends ReflectProxyHandler {

    /**
     * Maps a call name to its private handler method; filled once in the constructor.
     */
    private final HashMap methodMap = new HashMap();

    private final int argOffset;

    public IntentHookHandler(Object target) {
        super(target);
        // Shifts the intent index used by startActivity: args[1] before JELLY_BEAN_MR2, args[2]
        // from it on.
        this.argOffset = ReflectionHelper.sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? 1 : 0;
        String[] methodNames = {
                "startActivity",
                "broadcastIntent",
        };
        for (String methodName : methodNames) {
            try {
                Method method = this.getClass()
                        .getDeclaredMethod(methodName, Object.class, Method.class, Object[].class);
                method.setAccessible(true);
                this.methodMap.put(methodName, method);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args){
        try {
            Method mt = (Method) methodMap.get(method.getName());
            if (mt != null) {
                // Passes target, not the proxy, so the handler's super.invoke runs on the real
                // object instead of looping back through the proxy.
                return mt.invoke(this, target, method, args);
            }
            return super.invoke(target, method, args);
        } catch (InvocationTargetException e) {
            // Unwraps the handler method's wrapper so callers see the original exception.
            throw sneakyThrow(e.getTargetException());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private Object startActivity(Object proxy, Method method, Object[] args) {
        Intent intent = (Intent) args[1 + argOffset];
        ComponentName compName = intent.getComponent();
        String className = compName != null ? compName.getClassName() : null;
        // Only an exact class-name match is changed; intents without an explicit component pass
        // through untouched.
        if (className != null && className.equals(GameSdk.sGameSdkEntryActivityClassName)) {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("wx_token") && extras.containsKey("wx_callback")) {
                // Rewrites the intent in place, keeping its package.
                intent.setClassName(compName.getPackageName(), GameSdk.sOrginEntryActivityClassName);
            }
        }
        return super.invoke(proxy, method, args);
    }

    private Object broadcastIntent(Object proxy, Method method, Object[] args) {
        // The intent is read from args[1] with no version offset, unlike startActivity.
        Intent intent = (Intent) args[1];
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        if (action == null) {
            return super.invoke(proxy, method, args);
        }
        if (action.equals("com.android.launcher.action.INSTALL_SHORTCUT")) {
            ComponentName compName = intent.getComponent();
            if (compName == null || !compName.getClassName().equals("com.galtenor.open.KXQP")) {
                // Returning 0 in place of the forwarded result means the broadcast is never sent;
                // an intent with no component is dropped too.
                return 0;
            }
        }
        return super.invoke(proxy, method, args);
    }

    /**
     * The cast to T is erased, so any Throwable, checked ones included, escapes unwrapped; the
     * return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

}
