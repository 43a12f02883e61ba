/*
 * Exercises BGService's background jobs and their helpers against the update server, which serves
 * files from the served folder and reads its offers from offers.txt. setUp points the spare domain
 * at the server, reports a connected Wi-Fi network and writes one-byte platform jars; tearDown
 * stops the server and deletes the app's whole data folder. Most tests start BGService with an
 * intent through Robolectric and wait in send until no job runs. They then check files under
 * game_res/3rd, broadcasts, started services and activities, notifications and killed processes.
 * The last tests cover the md5 checks, mobile-data queuing, the download queue and installing
 * after a running game stops.
 */
package com.galtenor.open;

import static com.cm.lnwy.baidu.FileTools.delete;
import static com.cm.lnwy.baidu.FileTools.md5;
import static com.cm.lnwy.baidu.FileTools.write;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import com.cm.lnwy.baidu.R;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import stubs.update.UpdateServer;

/**
 * The apk and component updates of BGService started by intents as Android starts it, BGReceiver, the spare
 * domain check and FileDeleteObserver, against the update-server stand-in; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BGServiceJobsTest {
    /**
     * The app's data folder, and the folder where component jars and their configs are installed.
     */
    static final String DATA = "/data/data/com.cm.lnwy.baidu/", RES = DATA + "game_res/3rd/";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();
    File served;
    int port;

    @Before public void setUp() throws Exception {
        served = tmp.newFolder("served");
        port = UpdateServer.start(served);
        app.getSharedPreferences("excl_lb_domain", Context.MODE_MULTI_PROCESS).edit().putString("spareDomain", "lb.test:" + port).commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        write(DATA + ".platformcache/kxqpplatform.jar", new byte[1]);
        write(DATA + ".platformcache/main.jar", new byte[1]);
    }

    @After public void tearDown() {
        UpdateServer.stop();
        // Deletes all of DATA, so no installed jar, config or platform file carries into the next
        // test.
        delete(new File(DATA));
    }

    static Intent intent(String action) {
        // setPackage makes the intent explicit to this app.
        return new Intent("com.galtenor.open.action." + action).setPackage("com.cm.lnwy.baidu");
    }

    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        // A seeded Random gives the same bytes on every run, so sizes and md5s repeat, and each
        // seed gives different content.
        new Random(seed).nextBytes(b);
        return b;
    }

    void offer(String lines) throws Exception {
        // Replaces offers.txt, the list the server hands out.
        write(served + "/offers.txt", lines.getBytes());
    }

    /** Starts the service with the intent, waits until its threads are done. */
    ServiceController<BGService> start(Intent intent) throws InterruptedException {
        return send(Robolectric.buildService(BGService.class, intent).create(), intent);
    }

    static ServiceController<BGService> send(ServiceController<BGService> c, Intent intent) throws InterruptedException {
        c.withIntent(intent).startCommand(0, 1);
        // Waits until four checks in a row, about 200 ms, find BGService idle and downloadMap
        // empty; any busy check resets the count. The assert fails the test after 600 checks,
        // about 30 s.
        for (int i = 0, idle = 0; idle < 4; i++, idle = BGService.isBusy() || !DownloadComponentService.downloadMap.isEmpty() ? 0 : idle + 1) {
            assertTrue("service still busy", i < 600);
            Thread.sleep(50);
        }
        return c;
    }

    static void idleFor(int seconds) throws InterruptedException {
        // Advances the main looper's clock and runs the tasks due in that time, so delayed posts
        // fire at once; the short real sleep lets worker threads they start run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(300);
    }

    List<Intent> broadcasts(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) list.add(i);
        return list;
    }

    Intent startedService(String extra) {
        // Takes started services off the queue until one has the extra; those skipped are
        // consumed, and null means none matched.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) if (extra == null || i.hasExtra(extra)) return i;
        return null;
    }

    List<Integer> progress() {
        List<Integer> list = new ArrayList<>();
        for (Intent i : broadcasts("com.galtenor.open.action.downloadcomponent.progress")) list.add(i.getIntExtra("progress", 0));
        return list;
    }

    String error() {
        List<Intent> l = broadcasts("com.cm.lnwy.baiducom.galtenor.open.downloadcomponent.error");
        // Only the text of the latest error broadcast is returned, or null if none was sent.
        return l.isEmpty() ? null : l.get(l.size() - 1).getStringExtra("error");
    }

    static void onTop(String activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A null activity empties the task list, which the jobs take as the app being in the
        // background.
        task.topActivity = activity == null ? null : new ComponentName("com.cm.lnwy.baidu", activity);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(activity == null ? new ArrayList<>() : Arrays.asList(task));
    }

    /** Queries with the app in the background and returns the download intent the queue starts. */
    Intent queued() throws Exception {
        onTop(null);
        start(intent("gameverchk"));
        // In the background the check queues the download, and the service it starts carries
        // gameid.
        Intent download = startedService("gameid");
        assertNotNull("no queued download started", download);
        return download;
    }

    @Test public void gameCheckPromptsThroughPromptActivityWhenTheAppIsInFront() throws Exception {
        offer("component comp.jar gameid=g1 gamelib=comp version=2\n");
        write(served + "/comp.jar", bytes(3000, 1));
        onTop("com.example.shenyang.ShenyangActivity");
        // With the game activity on top, the check starts the fw action with the offer's detail
        // instead of queuing.
        ServiceController<BGService> c = start(intent("gameverchk"));
        Intent fw = startedService("detail");
        assertEquals("com.galtenor.open.action.fw", fw.getAction());
        assertNull("prompted, so not queued", startedService("gameid"));
        // fw sent back to the same service, then 3 s of looper time, lead to PromptActivity with
        // the component's config.
        send(c, fw);
        idleFor(3);
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(PromptActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("g1", ((ComponentConfig) prompt.getSerializableExtra("detail")).gameId);
    }

    @Test public void queuedComponentIsDownloadedCheckedAndInstalled() throws Exception {
        offer("component comp.jar gameid=g1 gamelib=comp version=2\n");
        File jar = write(served + "/comp.jar", bytes(300000, 2));
        Intent download = queued();
        // The download writes to a .tmp file beside the final jar.
        assertEquals(RES + "jar/comp.jar.tmp", download.getStringExtra("savePath"));
        start(download);
        List<Integer> progress = progress();
        // Progress broadcasts include 45 along the way and end at 100.
        assertTrue(progress.toString(), progress.contains(45) && progress.get(progress.size() - 1) == 100);
        assertEquals(md5(jar.getPath()), md5(RES + "jar/comp.jar"));
        assertEquals("2", VersionManager.parseLocalConfig(RES + "config/comp.cfg").version);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("finished notification", shadowOf(nm).getNotification(98));
        String stats = UpdateServer.statistics().toString();
        // The server's statistics hold a report with action=1, progress 80 and the component as
        // pkg.
        assertTrue(stats, stats.contains("action=1 ") && stats.contains("\"progress\":80") && stats.contains("\"pkg\":\"comp\""));
    }

    @Test public void patchUpdateBuildsTheNewJarFromTheOldOne() throws Exception {
        byte[] v1 = bytes(50000, 3), v2 = v1.clone();
        System.arraycopy(bytes(5000, 4), 0, v2, 20000, 5000);
        write(served + "/old.jar", v1);
        write(served + "/new.jar", v2);
        // Writes a bsdiff patch from old.jar to new.jar; the two differ only in the 5000 bytes
        // from offset 20000.
        new ProcessBuilder("bsdiff", served + "/old.jar", served + "/new.jar", served + "/comp.patch").start().waitFor();
        offer("patch comp.patch gameid=g1 gamelib=comp version=2 old=old.jar new=new.jar\n");
        write(RES + "jar/comp.jar", v1);
        // The installed version-1 jar and its config are the base the patch is applied to.
        VersionManager.generateCfgFile(RES + "config/comp.cfg", new ComponentConfig("g1", "comp", "c", null,
                RES + "jar/comp.jar", null, 0, "1", "1", "1", "0", false, null, null, null, false, 0, null, null), true);
        Intent download = queued();
        assertTrue(download.getBooleanExtra("patch", false));
        start(download);
        assertNull(error());
        assertEquals(md5(served + "/new.jar"), md5(RES + "jar/comp.jar"));
        // The .patch file is removed once the jar is rebuilt.
        assertFalse(new File(RES + "jar/comp.jar.patch").exists());
    }

    @Test public void notificationPausesResumesWithRangeAndStopsTheDownload() throws Exception {
        offer("component comp.jar gameid=g1 gamelib=comp version=2\n");
        // 8 000 000 bytes, so the pause can catch the download part way.
        File jar = write(served + "/comp.jar", bytes(8000000, 5));
        Intent download = queued();
        // inflated once beforehand, the notification's views are clicked while the download runs
        new android.widget.RemoteViews(app.getPackageName(), R.layout.lebian_dl_notification).apply(app, new FrameLayout(app));
        ServiceController<BGService> c = Robolectric.buildService(BGService.class, download).create();
        // Started without waiting in send, so the click can come while the download runs.
        c.startCommand(0, 1);
        send(c, click("lebian_note_down_type"));
        // After the pause the .tmp holds only part of the file and the last progress is -2.
        long part = new File(RES + "jar/comp.jar.tmp").length();
        assertTrue(part + " of " + jar.length(), part > 0 && part < jar.length());
        assertEquals(-2, (int) progress().get(progress().size() - 1));
        send(c, click("lebian_note_down_type"));
        assertEquals(md5(jar.getPath()), md5(RES + "jar/comp.jar"));
        String stats = UpdateServer.statistics().toString();
        assertEquals("resumed, not started again", stats.indexOf("action=1 "), stats.lastIndexOf("action=1 "));

        // With the config deleted, a new start followed by the stop click leaves no config and
        // removes notification 99.
        new File(RES + "config/comp.cfg").delete();
        c.withIntent(download).startCommand(0, 2);
        send(c, click("lebian_note_down_stop"));
        assertFalse(new File(RES + "config/comp.cfg").exists());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(99));
    }

    /** Clicks the view of the download notification and returns the intent its PendingIntent starts. */
    Intent click(String id) throws InterruptedException {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n;
        while ((n = shadowOf(nm).getNotification(99)) == null) Thread.sleep(2);
        // Inflates the notification's RemoteViews into a real view tree, so performClick fires the
        // PendingIntent behind the view.
        View v = n.contentView.apply(app, new FrameLayout(app));
        v.findViewById(app.getResources().getIdentifier(id, "id", app.getPackageName())).performClick();
        return startedService("notificationdownload");
    }

    @Test public void apkCheckDownloadsTheApkWithProgress() throws Exception {
        File apk = write(served + "/new.apk", bytes(200000, 6));
        File dir = tmp.newFolder("apk");
        // apkverchk carries the URL, file name, folder, type, md5 and version itself, with no
        // offer involved.
        start(intent("apkverchk").putExtra("urlpath", "http://lb.test:" + port + "/new.apk").putExtra("filename", "new.apk")
                .putExtra("filepath", dir.getPath()).putExtra("type", "apk").putExtra("md5", "m").putExtra("version", "3"));
        assertEquals(md5(apk.getPath()), md5(dir + "/new.apk"));
        assertFalse(broadcasts("com.galtenor.open.download.progress").isEmpty());
        Intent finished = broadcasts("com.galtenor.open.download.finished").get(0);
        assertEquals(dir.getPath() + "|new.apk|3", finished.getStringExtra("filepath") + "|"
                + finished.getStringExtra("filename") + "|" + finished.getStringExtra("version"));
    }

    @Test public void apkDownloadFailureSendsErrorThenIdleServiceUnbindsAndStops() throws Exception {
        File dir = tmp.newFolder("apk");
        // none.apk is not served, so the download fails.
        ServiceController<BGService> c = start(intent("apkverchk").putExtra("urlpath", "http://lb.test:" + port + "/none.apk")
                .putExtra("filename", "none.apk").putExtra("filepath", dir.getPath()).putExtra("type", "apk"));
        // bindreq comes with the job; unbindreq only after 6 s of idle looper time, and stopSelf
        // after 5 s more.
        assertFalse(broadcasts("com.cm.lnwy.baidu.action.bindreq").isEmpty());
        assertEquals("The download failed.", broadcasts("com.galtenor.open.download.error").get(0).getStringExtra("error"));
        assertTrue(broadcasts("com.cm.lnwy.baidu.action.unbindreq").isEmpty());
        idleFor(6);
        assertFalse(broadcasts("com.cm.lnwy.baidu.action.unbindreq").isEmpty());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        idleFor(5);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
    }

    @Test public void domainCheckKeepsTheSpareDomain() throws Exception {
        // The domain offer names spare.test with the server's port, and the check stores it as the
        // new spare domain.
        offer("domain spare.test:" + port + "\n");
        start(intent("dmchk"));
        assertEquals("spare.test:" + port, app.getSharedPreferences("excl_lb_domain", Context.MODE_MULTI_PROCESS).getString("spareDomain", null));
    }

    /** This app's process and the component game's process with the given pid. */
    static void gameProcess(int pid) {
        ActivityManager.RunningAppProcessInfo self = new ActivityManager.RunningAppProcessInfo(
                "com.cm.lnwy.baidu", android.os.Process.myPid(), null), game = new ActivityManager.RunningAppProcessInfo(
                "com.cm.lnwy.baidu:platform.gameplugin", pid, null);
        // Both entries share this app's uid; only the game's pid is chosen, so a kill can be
        // checked with ShadowProcess.wasKilled.
        self.uid = game.uid = android.os.Process.myUid();
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Arrays.asList(self, game));
    }

    @Test public void connectivityBroadcastStartsThePeriodicCheck() throws Exception {
        app.getSharedPreferences("excl_lb_extractInfo", Context.MODE_MULTI_PROCESS).edit().putString("resExtracted", DATA + "game_res/").commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(0);
        // With resExtracted set, a connectivity change starts a service with checkPeriod, but
        // nothing is started before 10 s of looper time pass.
        assertNull(startedService("checkPeriod"));
        idleFor(10);
        assertTrue(startedService("checkPeriod").getBooleanExtra("checkPeriod", false));
    }

    @Test public void appStateCountsUnsupportedRunsQueryUpdateStartsOneCheckAndSgStartsTheGame() throws Exception {
        // state 2 with error 1 for pid 4444: the receiver counts one unsupported run, starts one
        // check and kills that pid.
        app.sendBroadcast(new Intent("com.galtenor.open.action.appstate").putExtra("state", 2).putExtra("apk", "a.apk")
                .putExtra("error", 1).putExtra("pid", 4444));
        idleFor(0);
        assertEquals(1, app.getSharedPreferences("excl_lb_crash", Context.MODE_MULTI_PROCESS).getInt("unsupported", 0));
        assertTrue(startedService("check").getBooleanExtra("check", false));
        assertTrue(ShadowProcess.wasKilled(4444));
        // queryUpdating true marks a running query: a plain queryUpdate then starts nothing, while
        // one with showDialog still starts the query service.
        app.getSharedPreferences("excl_lb_gameInfo", Context.MODE_MULTI_PROCESS).edit().putBoolean("queryUpdating", true).commit();
        app.sendBroadcast(new Intent("com.galtenor.open.action.queryUpdate"));
        idleFor(0);
        assertNull("a query is running", startedService("queryUpdate"));
        app.sendBroadcast(new Intent("com.galtenor.open.action.queryUpdate").putExtra("showDialog", true));
        idleFor(0);
        assertTrue(startedService("queryUpdate").getBooleanExtra("showDialog", false));
        com.galtenor.kxqp.sdk.GameSdk.getInstance().sdkInit(app);
        write(RES + "jar/comp.jar", new byte[1]);
        // sg with apk_path starts the game through the SDK, so PlatSdk's last arguments begin with
        // that path.
        app.sendBroadcast(new Intent("com.galtenor.open.action.sg").putExtra("apk_path", RES + "jar/comp.jar"));
        idleFor(0);
        assertEquals(RES + "jar/comp.jar", com.galtenor.kxqp.PlatSdk.getInstance().lastArgs[0]);
    }

    @Test public void deletedComponentJarStopsTheGameProcesses() throws Exception {
        gameProcess(4242);
        GameUtil.getIntance().setContext(app);
        File jar = write(RES + "jar/comp.jar", new byte[1]);
        FileDeleteObserver observer = new FileDeleteObserver(RES + "jar/", "comp.jar", 1, "g1");
        observer.startWatching();
        jar.delete();
        // The delete is seen asynchronously, so the test polls up to 200 times at 50 ms for the
        // kill.
        for (int i = 0; i < 200 && !ShadowProcess.wasKilled(4242); i++) Thread.sleep(50);
        observer.stopWatching();
        assertTrue(ShadowProcess.wasKilled(4242));
    }

    // ---- rules the jobs rest on ----

    /** A download intent as PromptActivity sends it. */
    Intent download(String file, boolean patch, String dmd5, String omd5, String nmd5) {
        // Carries the URL, a save path ending .patch or .tmp, and the download, old and new md5s.
        return intent("gameverchk").putExtra("gameid", "g1").putExtra("gamelib", "comp").putExtra("version", "2")
                .putExtra("urlpath", "http://lb.test:" + port + "/" + file).putExtra("patch", patch)
                .putExtra("savePath", RES + "jar/comp.jar." + (patch ? "patch" : "tmp"))
                .putExtra("dmd5", dmd5).putExtra("omd5", omd5).putExtra("nmd5", nmd5);
    }

    @Test public void wrongMd5sPublishTheErrorAndInstallNothing() throws Exception {
        File jar = write(served + "/comp.jar", bytes(4000, 7));
        // A download digest that does not match: the md5-mismatch message, and neither the .tmp
        // nor the jar is left.
        start(download("comp.jar", false, "0123456789abcdef0123456789abcdef", null, null));
        assertEquals(app.getString(R.string.lebian_MD5_mismatch), error());
        assertFalse(new File(RES + "jar/comp.jar.tmp").exists() || new File(RES + "jar/comp.jar").exists());

        write(served + "/p", bytes(100, 8));
        // A patch with no installed original gives the original-md5 message.
        start(download("p", true, md5(served + "/p"), md5(jar.getPath()), md5(jar.getPath())));
        assertEquals("no original", app.getString(R.string.lebian_MD5_of_original_file_mismatch), error());

        byte[] v1 = bytes(4000, 9);
        write(served + "/v1", v1);
        write(served + "/v2", bytes(4000, 10));
        new ProcessBuilder("bsdiff", served + "/v1", served + "/v2", served + "/p").start().waitFor();
        write(RES + "jar/comp.jar", v1);
        // A correct patch and original but a wrong new md5: patch failure, the old jar kept and no
        // comp_new.jar left.
        start(download("p", true, md5(served + "/p"), md5(served + "/v1"), "0123456789abcdef0123456789abcdef"));
        assertEquals(app.getString(R.string.lebian_apply_patch_failed), error());
        assertEquals(md5(served + "/v1"), md5(RES + "jar/comp.jar"));
        assertFalse(new File(RES + "jar/comp_new.jar").exists());
    }

    @Test public void onMobileDataOnlyComponentsFlaggedForItAreQueued() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        // On mobile data only b, which has flag=4, is queued; a has no flag and is not started.
        offer("component a.jar gameid=a gamelib=a version=2\ncomponent b.jar gameid=b gamelib=b version=2 flag=4\n");
        write(served + "/a.jar", new byte[10]);
        write(served + "/b.jar", new byte[10]);
        assertEquals("b", queued().getStringExtra("gameid"));
        assertNull(startedService("gameid"));
        // an automatic download that waits for Wi-Fi keeps its status for later
        start(download("a.jar", false, md5(served + "/a.jar"), null, null).putExtra("autodl", true));
        assertFalse(new File(RES + "jar/comp.jar.tmp").exists());
        // Nothing is written to .tmp, and userinfo.cfg records downloadstatus 2.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(DATA + "game_res/userinfo.cfg").toPath())).contains("downloadstatus=\"2\""));
    }

    @Test public void queuedComponentsGoOnAfterADownloadAndWhenTheNetworkReturns() throws Exception {
        offer("component a.jar gameid=a gamelib=a version=2\ncomponent b.jar gameid=b gamelib=b version=2\n"
                + "component c.jar gameid=c gamelib=c version=2\n");
        for (String f : new String[] {"a", "b", "c"}) write(served + "/" + f + ".jar", bytes(1000, f.charAt(0)));
        // The first queued download runs and a second starts when it ends; a connectivity
        // broadcast starts the third. Sorting makes the check independent of the order.
        Intent first = queued();
        send(Robolectric.buildService(BGService.class, first).create(), first);
        List<String> started = new ArrayList<>(Arrays.asList(first.getStringExtra("gameid"), startedService("gameid").getStringExtra("gameid")));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(0);
        started.add(startedService("gameid").getStringExtra("gameid"));
        started.sort(null);
        assertEquals("[a, b, c]", started.toString());
        assertTrue(DownloadComponentService.pendingMap.isEmpty());
    }

    @Test public void componentDownloadedWhileTheGameRunsWaitsUntilTheGameIsStoppedInTheBackground() throws Exception {
        gameProcess(4343);
        // runningGameId g1 with the game process at pid 4343: the download goes to ready/ and the
        // jar is not installed yet.
        app.getSharedPreferences("excl_lb_gameInfo", Context.MODE_MULTI_PROCESS).edit().putString("runningGameId", "g1").commit();
        write(served + "/comp.jar", bytes(3000, 11));
        onTop(null);
        ServiceController<BGService> c = Robolectric.buildService(BGService.class).create();
        c.withIntent(download("comp.jar", false, md5(served + "/comp.jar"), null, null)).startCommand(0, 1);
        // Polls up to 30 s for the config in ready/.
        for (int i = 0; i < 600 && !new File(RES + "ready/config/comp.cfg").exists(); i++) Thread.sleep(50);
        assertFalse(new File(RES + "jar/comp.jar").exists());
        onTop("com.example.shenyang.ShenyangActivity");
        // 300 s with the game activity on top keeps bgCheckCount at 0.
        idleFor(300);
        assertEquals("on top: count starts again", 0, c.get().downloadService.bgCheckCount);
        onTop(null);
        // 600 s in the background is not enough: no kill, and the service keeps running; 300 s
        // more kills pid 4343, sets selfKill and installs the jar and config.
        for (int i = 0; i < 2; i++) idleFor(300);
        assertFalse(ShadowProcess.wasKilled(4343));
        assertFalse("kept for the next check", shadowOf(c.get()).isStoppedBySelf());
        idleFor(300);
        assertTrue(ShadowProcess.wasKilled(4343));
        assertTrue(app.getSharedPreferences("excl_lb_gameInfo", Context.MODE_MULTI_PROCESS).getBoolean("selfKill", false));
        assertEquals(md5(served + "/comp.jar"), md5(RES + "jar/comp.jar"));
        assertEquals("2", VersionManager.parseLocalConfig(RES + "config/comp.cfg").version);
        // 10 s later the service stops itself.
        idleFor(10);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }
}
