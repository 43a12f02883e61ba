/*
 * A background service that turns start intents into numbered messages and handles them on its own
 * handler thread, which BGServiceHandler runs. Each action maps to one message number: gameverchk
 * to 1, apkverchk to 2, dmchk to 5, and fw with type 0 to 6. Work in progress is tracked in static
 * state made of an unkeyed counter and a set of keys, each key a class name plus a message number.
 * Every release that leaves both empty queues messages 4 and 3. onCreate must run first, because
 * it builds the handler, the helpers and the network receiver that the other methods use.
 */
package com.galtenor.open;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

public class BGService extends Service implements MessageCallback {

    private GameSdk sdk;


    private int counter = 0;

    Context context;
    private Looper looper;

    private BGServiceHandler serviceHandler;
    private NetworkReceiver networkReceiver;
    ConnectivityManager connectivityManager;

    boolean checkingDomain = false;

    /**
     * These fields are static, so every instance shares the busy state. busyCount counts unkeyed
     * marks from markBusy(Object), and busyMessages holds keys from markBusy(Object, int).
     */
    private static int busyCount = 0;
    private static Set busyMessages = new HashSet();

    DownloadService updateChecker;

    /**
     * It is built before the network receiver is registered, since onNetworkChanged calls
     * checkPendingDownloads on it.
     */
    DownloadComponentService downloadService;

    // Replaces any pending message of the same kind; messages 3 and 4 are not counted as busy work.
    private void scheduleMessage(int msg, int delay) {
        Log.i("BGService", "scheduleImplMsg nMsg=" + msg + ", time = " + delay);
        // The key uses this class's name, for example "com.galtenor.open.BGService7" for message
        // 7, so only a releaseBusy(o, 7) whose o is a BGService clears it.
        if (msg != 3 && msg != 4) {
            markBusy(this, msg);
        }
        // Removing first turns repeated calls into one pending message whose delay starts again.
        // If the service goes idle at 0 s and again at 3 s, message 3 fires at 13 s, not at 10 s.
        serviceHandler.removeMessages(msg);
        Message message = serviceHandler.obtainMessage(msg);
        // Messages queued here carry arg2 = 1, while dispatchMessage sets 0 for messages from
        // start intents, so the two sources stay apart.
        message.arg2 = 1;
        serviceHandler.sendMessageDelayed(message, delay);
    }


    public static int serviceVersion = 1;

    private IBinder binder = new ServiceHelper(this);

    @Override
    public void onCreate() {
        Log.e("BGService", "onCreate###");
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Messages run on this thread's looper, not on the main thread, and onDestroy quits the
        // looper to end the thread.
        HandlerThread thread = new HandlerThread("BGService");
        thread.start();
        looper = thread.getLooper();
        serviceHandler = new BGServiceHandler(this, looper);
        context = getApplicationContext();
        // VersionManager is set up before clearConveying and before any message can reach the
        // handler.
        VersionManager.getInstance().init(context);
        // this process has no launcher to give GameUtil its context
        GameUtil.getIntance().setContext(context);
        updateChecker = new DownloadService(this, context);
        downloadService = new DownloadComponentService(this, context);
        sdk = GameSdk.getInstance();
        sdk.sdkInit(getApplicationContext());
        VersionManager.getInstance().clearConveying();
        // The receiver is registered last, after every field it can reach through its service
        // reference has been set.
        networkReceiver = new NetworkReceiver();
        networkReceiver.service = this;
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This unkeyed mark is released on both branches. For example, from an idle count of 0,
        // this step raises it to 1, dispatchMessage raises it to 2, and the release brings it back
        // to 1, so the service stays busy until the handler releases its mark.
        markBusy(this);
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            String packageName = context.getPackageName();
            Log.d("BGService", "onStartCommand action=" + action);
            // This broadcast goes out for any intent that has an action, before the action is
            // matched.
            sendBroadcast(new Intent(packageName + ".action.bindreq"));
            if (intent.getAction().equals("com.galtenor.open.action.gameverchk")) {
                dispatchMessage(1, startId, intent);
            } else if (intent.getAction().equals("com.galtenor.open.action.apkverchk")) {
                dispatchMessage(2, startId, intent);
            } else if (intent.getAction().equals("com.galtenor.open.action.dmchk")) {
                dispatchMessage(5, startId, intent);
            } else if (intent.getAction().equals("com.galtenor.open.action.fw")) {
                // A missing "type" extra counts as 0, so it takes the message 6 path.
                int type = intent.getIntExtra("type", 0);
                Log.d("BGService", "ACT_NEW_VERSION type=" + type);
                if (type == 0) {
                    dispatchMessage(6, startId, intent);
                    // A copy is kept in the static lastIntent. It is written only on this path.
                    lastIntent = new Intent(intent);
                } else if (type == 1) {
                    // From Honeycomb on, MODE_MULTI_PROCESS is used so that other processes
                    // reading these preferences see the removal.
                    SharedPreferences prefs = getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    prefs.edit().remove("runningGameId").commit();
                    VersionManager vm = VersionManager.getInstance();
                    vm.conveyGame("20000");
                    String path = vm.getNewVersionPath();
                    Log.d("BGService", "after convey newPath=" + path);
                    // The providers step, the process kill and the delayed message 7 happen only
                    // when conveyGame left a new version path.
                    if (path != null) {
                        GameUtil.getIntance().handleProviders(true);
                        GameUtil.getIntance().killThirdProcesses();
                        scheduleMessage(7, 1000);
                    }
                }
            }
            releaseBusy(this);
            // With START_STICKY, a restart after the process is killed can deliver a null intent.
            // That intent lands in the else branch, which only marks and releases, so the idle
            // messages get queued.
            return START_STICKY;
        } else {
            releaseBusy(this);
            return START_STICKY;
        }
    }

    static Intent lastIntent;

    private void dispatchMessage(int what, int startId, Intent intent) {
        markBusy(this);
        Log.d("BGService", "handleMsg msg=" + what);
        // The intent goes along as obj and the startId as arg1, so the handler receives both the
        // request and the start it belongs to.
        Message msg = serviceHandler.obtainMessage(what, intent);
        msg.arg1 = startId;
        msg.arg2 = 0;
        serviceHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        Log.e("BGService", "onDestroy###");
        // The field is nulled after unregistering, so a second onDestroy does not unregister
        // again.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        // Quitting the looper drops any messages still queued, including pending idle messages 3
        // and 4.
        looper.quit();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    Handler mainHandler = new Handler();

    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    static boolean promptScheduled = false;


    Timer timer;


    // Marks an object as busy so the service is not stopped.
    public final synchronized void markBusy(Object o) {
        busyCount++;
        Log.d("BGService", "add o=" + o.getClass().getName() + ", busyCount=" + (busyCount + busyMessages.size()));
    }

    public final synchronized void markBusy(Object o, int what) {
        // The set ignores a repeated key, so marking the same class and message twice leaves one
        // entry, and a single keyed release clears it.
        String tk = o.getClass().getName() + String.valueOf(what);
        busyMessages.add(tk);
        Log.d("BGService", "add msg=" + tk + ", busyCount=" + (busyCount + busyMessages.size()));
    }

    // Releases a busy mark; once idle, the delayed messages 4 and 3 are scheduled.
    public final synchronized void releaseBusy(Object o, int what) {
        String tk = o.getClass().getName() + String.valueOf(what);
        // A key that is not in the set is ignored, and nothing is scheduled.
        if (busyMessages.contains(tk)) {
            busyMessages.remove(tk);
            Log.d("BGService", "remove msg=" + tk + ", busyCount=" + (busyCount + busyMessages.size()));
            if (!isBusy()) {
                scheduleMessage(4, 5 * 1000);
                scheduleMessage(3, 10 * 1000);
            }
        }
    }

    public final synchronized void releaseBusy(Object o) {
        // There is no check, so each call must pair with an earlier markBusy(Object).
        busyCount--;
        Log.d("BGService", "remove o=" + o.getClass().getName() + ", busyCount=" + (busyCount + busyMessages.size()));
        if (!isBusy()) {
            scheduleMessage(4, 5 * 1000);
            scheduleMessage(3, 10 * 1000);
        }
    }

    public static boolean isBusy() {
        // The service is busy while there is any unkeyed mark or any keyed entry.
        return busyCount > 0 || !busyMessages.isEmpty();
    }

    // Back on line, the queued components go on.
    static void onNetworkChanged(BGService service) {
        service.downloadService.checkPendingDownloads();
    }

    void checkDomain() {
        // Each call starts a separate thread, and each thread holds its own busy mark while it
        // runs.
        new CheckDomainThread(this).start();
    }


}
