/*
 * Installs itself as the process-wide default uncaught-exception handler and remembers the handler
 * that was there before. On a crash it reads the current game path from shared preferences and
 * then clears the game path and id. It parses the APK at that path into a "package/version" key,
 * flags a crash and bumps a crash count under that key, and broadcasts an app-state intent to this
 * app's own package. In every case the crash is then passed to the saved handler. A static flag
 * means only the first crash in the process is processed.
 */
package com.galtenor.kxqp.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;

/**
 * app崩溃异常处理功能
 *
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "GitCrashHandler";

    /**
     * Static and never reset, so a later crash on any thread, including one raised while handling,
     * skips straight to logging and return.
     */
    private static boolean handlingCrash = false;

    private String lastPackage = null;
    private String lastVersion = null;
    private String lastApkPath = null;

    /**
     * Eager singleton created when the class loads; the private constructor keeps it the only
     * instance.
     */
    private static CrashHandler instance = new CrashHandler();

    /**
     * The default handler from before init, which gets the crash last; if it is null, nothing is
     * chained.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    private Context appContext = null;

    private CrashHandler() {
        Log.d(TAG, "CrashHandler");
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * init handler
     * @param ctx
     */
    public final void init(Context ctx) {
        // a repeated init keeps the handler saved at the first one
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);

        // The application context is kept rather than the caller's context, so the handler does
        // not pin an Activity for the life of the process.
        appContext = ctx.getApplicationContext();
    }

    public final void uncaughtException(Thread thread, Throwable ex) {
        if (!handlingCrash) {
            handlingCrash = true;
        } else {
            Log.d(TAG, "uncaughtException already handled");
            return;
        }

        try {
            Log.e(TAG, "uncaughtException(): ex = " + (ex != null ? ex.toString() : "null"));
            ex.printStackTrace();

            // The path is read before both keys are removed, so it survives in apkPath.
            // MULTI_PROCESS mode from Honeycomb on lets values written by other processes be seen.
            // commit writes synchronously before the process goes down.
            String apkPath = appContext.getSharedPreferences("excl_lb_gameInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("currentGamePath", null);
            appContext.getSharedPreferences("excl_lb_gameInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("currentGameId").commit();
            appContext.getSharedPreferences("excl_lb_gameInfo", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("currentGamePath").commit();
            // Nothing is recorded when no game was running or its file is gone; the finally block
            // still chains to the saved handler.
            if (apkPath == null || apkPath.length() <= 0 || !new File(apkPath).exists()) {
                return;
            }

            SharedPreferences apps = appContext.getSharedPreferences("excl_lb_platform_apps", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);

            SharedPreferences.Editor editor = apps.edit();
            PackageManager pm = appContext.getPackageManager();
            PackageInfo info = null;
            ApplicationInfo appInfo = null;
            String apkInfo = null;
            try {
                // Parses an archive that need not be installed; a parse failure is only logged and
                // leaves info null, so no key is built.
                info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (info != null) {
                appInfo = info.applicationInfo;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    if (appInfo != null) {
                        // Points both source paths of the parsed ApplicationInfo at the archive
                        // file itself.
                        appInfo.sourceDir = apkPath;
                        appInfo.publicSourceDir = apkPath;
                    }
                }

                if (appInfo != null) {
                    // For example, package com.example.game with versionName 1.2 gives the key
                    // "com.example.game/1.2".
                    apkInfo = info.applicationInfo.packageName + "/" + info.versionName;
                }
            }

            Log.e(TAG, "uncaughtException(): apkInfo = " + apkInfo);

            // A stored 0 for the key blocks recording. A missing key (-1) or any other value sets
            // the flag to 1 and increments the count, so the first crash stores 1 and the next
            // stores 2.
            if (apkInfo != null && apps.getInt(apkInfo, -1) != 0) {
                editor.putInt(apkInfo, 1);
                editor.commit();

                SharedPreferences apps_count = appContext.getSharedPreferences("excl_lb_platform_apps_count", android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                int count = apps_count.getInt(apkInfo, 0);
                apps_count.edit().putInt(apkInfo, ++count).commit();
            }
            // The explicit package keeps the broadcast inside this app; it carries state 2, error
            // 1, the exception and this process id.
            Intent intent = new Intent("com.galtenor.open.action.appstate");
            intent.setPackage(appContext.getPackageName());
            intent.putExtra("apk", apkPath);
            intent.putExtra("state", 2);
            intent.putExtra("error", 1);
            intent.putExtra("exception", ex);
            intent.putExtra("pid", android.os.Process.myPid());
            appContext.sendBroadcast(intent);
        } catch (Exception e) {
            // Failures while recording are only logged, so they never replace the original crash.
            Log.d(TAG, "e=" + e);
        } finally {
            // hands the crash on to the saved handler, which ends the process
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, ex);
            }
        }

    }
}
