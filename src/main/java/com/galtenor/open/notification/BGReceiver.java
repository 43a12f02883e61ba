/*
 * Reacts to connectivity and media-mount broadcasts and to three app-defined actions, but only
 * when not running on a VM and when the USE_LEBIAN feature is enabled. Network and mount events
 * schedule a delayed check on a shared NetworkCheckHandler, which reads the static context saved
 * here. The appstate action updates crash preferences (a success flag and an unsupported counter)
 * and may start the version-check service or kill the reported process. queryUpdate starts that
 * service unless a one-shot queryUpdating flag was set, and sg asks GameSdk to start an APK once
 * the SDK is ready.
 */
package com.galtenor.open.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.GameUtil;
import com.galtenor.open.FeatureSwitch;

public class BGReceiver extends BroadcastReceiver {
    /**
     * Set on every broadcast that passes the first check and read by NetworkCheckHandler, so an
     * onReceive must have run before the handler's first message.
     */
    static Context context;
    private static Handler handler;
    public static boolean enabled;

    static {
        BGReceiver.enabled = false;
        // Handler() binds to the looper of the thread that first loads this class, and all later
        // checks run on that thread.
        BGReceiver.handler = new NetworkCheckHandler();
    }

    @Override
    public void onReceive(final Context context1, final Intent intent) {
        if (GameSdk.isRunningOnVm(context1) || !FeatureSwitch.isEnabled("USE_LEBIAN")) {
            Log.d("BGReceiver", "running on vm or disabled");
            return;
        }
        // Stored before the intent checks, so even a broadcast that is ignored below leaves a
        // context for the handler.
        BGReceiver.context = context1;
        if (intent == null || intent.getAction() == null) {
            return;
        }
        final String action = intent.getAction();
        Log.d("BGReceiver", "BGReceiver onReceive enter, action=" + action);
        if (!action.equals("android.net.conn.CONNECTIVITY_CHANGE") && !action.equals("android.intent.action.MEDIA_MOUNTED")) {
            if (action.equals("com.galtenor.open.action.appstate")) {
                final int state = intent.getIntExtra("state", -1);
                final String apkPath = intent.getStringExtra("apk");
                final int error = intent.getIntExtra("error", 0);
                final int pid = intent.getIntExtra("pid", 0);
                Log.d("BGReceiver", "onReceive apkPath = " + apkPath + ", state = " + state + ", error=" + error + ", pid=" + pid);
                final SharedPreferences sharedPreferences = context1.getSharedPreferences("excl_lb_crash", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                final boolean success = sharedPreferences.getBoolean("success", false);
                int count = sharedPreferences.getInt("unsupported", 0);
                Log.d("BGReceiver", "startOldVersion=" + false + ", success=" + success + ", count=" + count);
                final Intent crashIntent = new Intent();
                crashIntent.setClassName(context1.getPackageName(), "com.galtenor.open.KXQP");
                crashIntent.putExtra("thirdcrashed", true);
                crashIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // On error 1, receivers are re-enabled through GameUtil before any counter
                // changes, and the reported process is killed at the end.
                if (error == 1) {
                    GameUtil.getIntance().enableReceivers(context1);
                }
                // States 1, 2 and 3 update the counters the same way. Error 0 sets success and
                // resets unsupported to 0, while error 1 adds one, so 2 becomes 3. Other error
                // values change nothing. Only state 2 with a non-empty apk path also starts the
                // version-check service with check set.
                if (state >= 0) {
                    if (state == 1) {
                        if (error == 0) {
                            sharedPreferences.edit().putBoolean("success", true).commit();
                            sharedPreferences.edit().putInt("unsupported", 0).commit();
                        }
                        else if (error == 1) {
                            final int unsupported = sharedPreferences.getInt("unsupported", 0);
                            sharedPreferences.edit().putInt("unsupported", unsupported + 1).commit();
                        }
                    }
                    else if (state == 2 && apkPath != null && apkPath.length() > 0) {
                        if (error == 0) {
                            sharedPreferences.edit().putBoolean("success", true).commit();
                            sharedPreferences.edit().putInt("unsupported", 0).commit();
                        }
                        else if (error == 1) {
                            final int unsupported = sharedPreferences.getInt("unsupported", 0);
                            sharedPreferences.edit().putInt("unsupported", unsupported + 1).commit();
                            Log.d("BGReceiver", "unsupport=" + (unsupported + 1) + ", sp=" + sharedPreferences.getInt("unsupported", 0));
                        }
                        final Intent checkIntent = new Intent("com.galtenor.open.action.gameverchk");
                        checkIntent.setPackage(context1.getPackageName());
                        checkIntent.putExtra("check", true);
                        context1.startService(checkIntent);
                    }
                    else if (state == 3) {
                        if (error == 0) {
                            sharedPreferences.edit().putBoolean("success", true).commit();
                            sharedPreferences.edit().putInt("unsupported", 0).commit();
                        }
                        else if (error == 1) {
                            final int unsupported = sharedPreferences.getInt("unsupported", 0);
                            sharedPreferences.edit().putInt("unsupported", unsupported + 1).commit();
                        }
                    }
                }
                if (error == 1) {
                    // The process named by the pid extra is ended only after the counters have
                    // been committed.
                    Process.killProcess(pid);
                }
            }
            else if (action.equals("com.galtenor.open.action.queryUpdate")) {
                final boolean showDialog = intent.getBooleanExtra("showDialog", false);
                // The flag is read and then removed, so a set flag suppresses exactly one request
                // and the next queryUpdate goes through.
                final boolean queryUpdating = BGReceiver.context.getSharedPreferences("excl_lb_gameInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getBoolean("queryUpdating", false);
                BGReceiver.context.getSharedPreferences("excl_lb_gameInfo", (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("queryUpdating").commit();
                Log.d("BGReceiver", "queryUpdating:" + queryUpdating);
                if (!queryUpdating) {
                    Log.d("BGReceiver", "BGReceiver onReceive start dlcs");
                    final Intent updateIntent = new Intent("com.galtenor.open.action.gameverchk");
                    updateIntent.setPackage(BGReceiver.context.getPackageName());
                    updateIntent.putExtra("queryUpdate", true);
                    updateIntent.putExtra("showDialog", showDialog);
                    BGReceiver.context.startService(updateIntent);
                }
            }
            else if (action.equals("com.galtenor.open.action.sg")) {
                final String gameApkPath = intent.getStringExtra("apk_path");
                // Without a ready SDK the start request is dropped, not queued.
                if (!GameSdk.sdkReady(context1)) {
                    Log.d("BGReceiver", "BGReceiver com.galtenor.open.action.sg not ready");
                    return;
                }
                GameSdk.getInstance().startApp(gameApkPath, false);
            }
        }
        else {
            boolean available = false;
            // Only an available active network schedules work. Removing pending messages before
            // posting collapses a burst of events into one check 10 seconds after the last of
            // them.
            final NetworkInfo activeNetworkInfo = ((ConnectivityManager)context1.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                available = activeNetworkInfo.isAvailable();
            }
            if (available) {
                BGReceiver.handler.removeMessages(0);
                BGReceiver.handler.sendEmptyMessageDelayed(0, 10000L);
            }
        }
    }
}
