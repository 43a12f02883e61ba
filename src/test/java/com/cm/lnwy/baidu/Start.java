/*
 * Runs the app inside a single Robolectric test, driven from the command line. main passes the
 * served folder to Host through a system property, runs Host with JUnit and exits with its result.
 * Host starts the update server on that folder and points the app's spare domain at it. It then
 * launches the launcher activity and alternates between follow, which drains the main looper and
 * starts each activity or service the app asked for, and reading calls from standard input that it
 * forwards to the game's SDK manager. runIn and BindingContext shape what the app sees of its
 * processes and bindings as each component starts.
 */
package com.cm.lnwy.baidu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ComponentInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;

import com.zenvorio.game.BaseGameActivity;
import com.zenvorio.game.SDKManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;

import stubs.update.UpdateServer;

/**
 * The start (the host's part): boots the app in Robolectric from its launcher as Android does,
 * follows each activity and service it starts and prints the app's log and every message Unity
 * receives. Then each line on standard input is one call the Unity engine makes on
 * BaseGameActivity.getSdkManager(): InitSDK, Login, Logout, UploadUserInfo JSON, StartPay JSON,
 * BackPressed, OnApplicationQuit, GameOver, Share PATH. Usage: see README.
 */
public class Start {

    public static void main(String[] args) throws Exception {
        // Without an argument a newly created, empty temporary folder is served.
        File folder = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("served").toFile();
        // The property is the only way in, since JUnit builds Host itself and passes it no
        // arguments.
        System.setProperty("start.folder", folder.getAbsolutePath());
        Result result = new JUnitCore().run(Request.aClass(Host.class));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exit status 0 only when the test passed, so a calling script can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Android creates a component in the process its manifest names: the running processes then name
     * that one first, with this process's pid, beside those started before, each with a pid of its own.
     */
    public static void runIn(Context context, ComponentInfo component) {
        String name = component.processName;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        // The component's process goes first with this process's pid, so a lookup of the current
        // pid in the list finds the manifest's process name.
        list.add(new ActivityManager.RunningAppProcessInfo(name, Process.myPid(), null));
        for (ActivityManager.RunningAppProcessInfo started : am.getRunningAppProcesses()) {
            if (!started.processName.equals(name)) {
                // The others get pids counted from the list size: with pid 100 and two earlier
                // processes they get 101 and 102, none equal to myPid.
                list.add(new ActivityManager.RunningAppProcessInfo(started.processName, Process.myPid() + list.size(), null));
            }
        }
        for (ActivityManager.RunningAppProcessInfo info : list) {
            // Every entry gets this app's uid, as processes of one app share a uid.
            info.uid = Process.myUid();
        }
        shadowOf(am).setProcesses(list);
    }

    /** Notes which intents bind a service, so that the host does not take them for starts. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindingContext extends ShadowContextImpl {
        /**
         * Identity set: Intent does not override equals, and the host matches the very object
         * passed to bindService against those it takes from the started-service queue. The field
         * is static and shared by all contexts.
         */
        static final Set<Intent> binds = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            binds.add(intent);
            // The bound intent can still reach getNextStartedService, so startService checks this
            // set to send onStartCommand only for real starts.
            return super.bindService(intent, connection, flags);
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = BindingContext.class)
    public static class Host {

        private Application app;
        /**
         * Counts start commands across all services, so each start gets the next, rising id.
         */
        private int startId;
        /**
         * One controller per service class name, so a later start or bind reuses the service
         * already created instead of building another.
         */
        private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

        @Test
        public void run() throws Exception {
            // Sends the app's Log output to standard output beside the host's own lines.
            ShadowLog.stream = System.out;
            app = RuntimeEnvironment.getApplication();
            // The update server stand-in serves the folder; the app's spare domain setting points at it.
            int port = UpdateServer.start(new File(System.getProperty("start.folder")));
            // Committed before the launch, so the app reads the server's address on its first
            // lookup.
            app.getSharedPreferences("excl_lb_domain", Context.MODE_MULTI_PROCESS).edit()
                    .putString("spareDomain", "lb.test:" + port).commit();
            System.out.println("start: update server on lb.test:" + port + " serves " + System.getProperty("start.folder"));
            // The intent a launcher uses, so the first activity is the one the manifest marks as
            // launcher.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("start: " + launch.getComponent().getClassName());
            startActivity(launch);
            // Three quiet seconds let chained starts finish, such as an activity that opens
            // another and finishes, before any input is read.
            follow(3000);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                // Splits at the first space: "StartPay {"a":1}" gives call StartPay and argument
                // {"a":1}; a line without a space gets no argument.
                int space = line.indexOf(' ');
                String call = space < 0 ? line : line.substring(0, space);
                String arg = space < 0 ? "" : line.substring(space + 1).trim();
                // Fetched for each line because it stays null until the game activity has run;
                // lines before that are dropped with a note.
                SDKManager sdk = BaseGameActivity.getSdkManager();
                if (sdk == null) {
                    System.out.println("start: the game activity has not started");
                    continue;
                }
                System.out.println("unity: " + line);
                switch (call) {
                    case "InitSDK": sdk.InitSDK("", "", ""); break;
                    case "Login": sdk.Login(); break;
                    case "Logout": sdk.Logout(); break;
                    case "UploadUserInfo": sdk.UploadUserInfo(arg); break;
                    case "StartPay": sdk.StartPay(arg); break;
                    case "BackPressed": sdk.BackPressed(); break;
                    case "OnApplicationQuit": sdk.OnApplicationQuit(); break;
                    case "GameOver": sdk.GameOver(); break;
                    case "Share": sdk.Share(arg); break;
                    // continue skips follow, since an unknown call changed nothing in the app.
                    default: System.out.println("start: unknown call " + call); continue;
                }
                // One quiet second after each call lets the app's responses, and any activity or
                // service they open, run before the next line is read.
                follow(1000);
            }
        }

        /** Runs the main looper and starts what the app asked for, until nothing happens for quietMillis. */
        private void follow(long quietMillis) throws Exception {
            // The clock restarts whenever something is started, so the wait ends only after
            // quietMillis with no new start. With 1000 ms, a service started at 700 ms pushes the
            // end past 1700 ms.
            long quietSince = System.currentTimeMillis();
            while (System.currentTimeMillis() - quietSince < quietMillis) {
                // Runs every task now due on the main looper; these may queue further starts.
                shadowOf(Looper.getMainLooper()).idle();
                Intent activity = shadowOf(app).getNextStartedActivity();
                // Activities come first, and a service is taken only on a pass with no pending
                // activity, so each pass starts at most one component.
                Intent service = activity == null ? shadowOf(app).getNextStartedService() : null;
                if (activity != null) {
                    startActivity(activity);
                } else if (service != null) {
                    startService(service);
                } else {
                    // Sleeping rather than returning gives the app's background threads time to
                    // post more work before the quiet period ends.
                    Thread.sleep(50);
                    continue;
                }
                quietSince = System.currentTimeMillis();
            }
        }

        @SuppressWarnings("unchecked")
        private void startActivity(Intent intent) throws Exception {
            ComponentName component = intent.getComponent();
            // An implicit intent is resolved through the package manager; if nothing resolves it,
            // it is logged and ignored.
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                if (info == null) {
                    System.out.println("start: outside this app: " + intent);
                    return;
                }
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            // Only this app's classes can be built here; activities of other packages are logged
            // and skipped.
            if (!component.getPackageName().equals(app.getPackageName())) {
                System.out.println("start: outside this app: " + intent);
                return;
            }
            System.out.println("start: activity " + component.getClassName());
            // Android's task list names the activity that comes to the top.
            ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
            top.topActivity = component;
            // Set before creation, so code in onCreate that reads the top task sees this activity.
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
            // Process list set as the manifest places this activity.
            runIn(app, app.getPackageManager().getActivityInfo(component, 0));
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            if (controller.get().isFinishing()) {
                // finished in onCreate: Android destroys it without showing it
                controller.destroy();
            } else {
                // Moves the activity through start, post-create and resume and attaches its
                // window, as Android does before showing it.
                controller.start().postCreate(null).resume().visible();
            }
        }

        @SuppressWarnings("unchecked")
        private void startService(Intent intent) throws Exception {
            // The intent must resolve to a service in this app's manifest, or it is only logged.
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                System.out.println("start: no service of this app handles " + intent);
                return;
            }
            System.out.println("start: service " + info.serviceInfo.name + " " + intent.getAction()
                    + (BindingContext.binds.contains(intent) ? " (bind)" : ""));
            ServiceController<? extends Service> controller = services.get(info.serviceInfo.name);
            if (controller == null) {
                // Android creates a service once and hands it each later start or bind.
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(info.serviceInfo.name);
                runIn(app, info.serviceInfo);
                // onCreate runs once, with the first intent that reached this service.
                controller = Robolectric.buildService(cls, intent).create();
                services.put(info.serviceInfo.name, controller);
                // Registers the binder that onBind returns for the first intent, so later
                // bindService calls for this class receive it.
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, cls), controller.get().onBind(intent));
            }
            // remove tests and clears the mark in one step: a bind intent gets no onStartCommand,
            // while a plain start, or the same object started again later, does.
            if (!BindingContext.binds.remove(intent)) {
                controller.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }
}
