/*
 * Robolectric tests drive the launcher activity from its launch intent through component
 * extraction, platform fetch, moving to an SD card, the exit prompt and the apk self-update flow.
 * Tests share files under DATA, shared preferences, the shadow application's records of started
 * activities, services and broadcasts, and a local update server. setUp and tearDown clear those
 * folders, and tearDown stops the server. The update tests chain helpers in order: offerApk
 * launches once and has the background query note an offer, restart relaunches so that start sees
 * the offer, and download runs the recorded service intent and waits for its result broadcast.
 */
package com.galtenor.open;

import static com.cm.lnwy.baidu.FileTools.delete;
import static com.cm.lnwy.baidu.FileTools.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.cm.lnwy.baidu.Start;
import com.galtenor.kxqp.PlatSdk;
import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.kxqp.sdk.PlatformUpdateTest;

import stubs.update.UpdateServer;

/** Launch and apk self-update: KXQP/LBMain from its launch intent. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * The trailing slash lets folder names be appended directly, as in DATA + "game_res/".
     */
    static final String DATA = "/data/data/com.cm.lnwy.baidu/";
    Application app;
    /**
     * Set by launch and replaced on each restart; tests use it to drive lifecycle steps, so it is
     * null until the first launch.
     */
    ActivityController<KXQP> controller;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Cleaning before each test as well as after it means a test starts without these folders
        // even if an earlier run ended before its teardown.
        clean();
    }

    @After
    public void tearDown() {
        UpdateServer.stop();
        clean();
    }

    static void clean() {
        // Every folder the tests create or check under DATA is listed here; a new folder a test
        // writes must be added, or it carries into the next test.
        for (String d : new String[] {"game_res", "gameplugins", "apk", ".platformcache"}) {
            delete(new File(DATA + d));
        }
    }

    static void idle() {
        // Work posted to the main looper, such as dialog button handlers and delayed starts, runs
        // only when the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 300 times at 50 ms, about 15 seconds, then idles the main looper once so
     * callbacks the background work posted can run. The condition is checked again after that
     * idle, so a timeout fails the assertion rather than throwing.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Starts KXQP as the launcher does and waits until ResumeThread has done its work. */
    KXQP launch() throws Exception {
        // Start.runIn receives KXQP's activity info before the activity is built, matching how the
        // launcher opens it.
        Start.runIn(app, app.getPackageManager().getActivityInfo(new ComponentName(app, KXQP.class), 0));
        // setup() takes the activity through create, start and resume, so anything started on
        // resume has already begun.
        controller = Robolectric.buildActivity(KXQP.class, new Intent(app, KXQP.class)).setup();
        // getAllStackTraces lists only live threads, so this waits until no ResumeThread is still
        // running; if none was started it passes at once.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof ResumeThread));
        return controller.get();
    }

    /** Ends the running launcher as Android does and starts it again. */
    KXQP restart() throws Exception {
        // The lifecycle steps run in Android's order, and launch then replaces controller with a
        // fresh activity.
        controller.pause().stop().destroy();
        return launch();
    }

    /**
     * After a first start, the update server offers the apk and the background check notes it for the
     * next start (as the gameverchk check that start asked for does).
     */
    File offerApk(String content, String flags) throws Exception {
        // Launching first leaves the first-start state in place, the way a real device has it
        // before a check finds an offer.
        launch();
        File served = tmp.newFolder();
        File apk = new File(served, "game2.apk");
        Files.write(apk.toPath(), content.getBytes());
        // With flags "level=1 flag=1" the offer line reads "apk game2.apk vcode=2 level=1 flag=1".
        Files.write(new File(served, "offers.txt").toPath(), ("apk game2.apk vcode=2 " + flags + "\n").getBytes());
        // The spare domain points the launcher's update queries at the local server, with the
        // value UpdateServer.start returns appended after "lb.test:".
        prefs("excl_lb_domain").edit().putString("spareDomain", "lb.test:" + UpdateServer.start(served)).commit();
        // init runs before queryUpdateInfo so the query works on an initialised manager.
        VersionManager.getInstance().init(app);
        VersionManager.getInstance().queryUpdateInfo(null);
        return apk;
    }

    /** The next service started with this action and extras (not a bind), null when none. */
    Intent nextService(String action) {
        // Each getNextStartedService call removes an intent from the record, so intents skipped
        // before a match are used up and a later call sees only newer ones. Intents without extras
        // are passed over.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction()) && i.getExtras() != null) {
                return i;
            }
        }
        return null;
    }

    /** Runs the recorded apkverchk intent through BGService as Android would and waits for its broadcast. */
    void download(String result) throws InterruptedException {
        // The service is created and then given one start command with flags 0 and start id 1.
        Robolectric.buildService(BGService.class, nextService("com.galtenor.open.action.apkverchk")).create().startCommand(0, 1);
        await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> result.equals(i.getAction())));
    }

    static AlertDialog dialog() {
        // Returns the latest dialog as an AlertDialog; with no dialog shown, callers fail on the
        // null.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstStartExtractsBundledComponentAndStartsItOnThePlatform() throws Exception {
        // Empty jars in the platform cache are enough for the launcher to treat the platform as
        // present; the test without them gets the main activity instead.
        new File(DATA + ".platformcache").mkdirs();
        new File(DATA + ".platformcache/kxqpplatform.jar").createNewFile();
        new File(DATA + ".platformcache/main.jar").createNewFile();
        launch();
        SharedPreferences extract = prefs("excl_lb_extractInfo");
        assertEquals(DATA + "game_res/", extract.getString("resExtracted", null));
        assertEquals("game.cfg", extract.getString("components", null));
        String jar = DATA + "game_res/3rd/jar/game.jar";
        assertTrue(new File(jar).exists());
        // The platform is handed the extracted jar path as its first argument.
        assertEquals(2, PlatSdk.getInstance().lastAction);
        assertEquals(jar, PlatSdk.getInstance().lastArgs[0]);
        assertEquals("20000", prefs("excl_lb_gameInfo").getString("runningGameId", null));
        // The first service recorded is the version check the launcher asks for on start.
        assertEquals("com.galtenor.open.action.gameverchk", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void launcherFetchesThePlatformInItsOwnProcess() throws Exception {
        File served = PlatformUpdateTest.offerPlatform(tmp.newFolder());
        prefs("excl_lb_domain").edit().putString("spareDomain", "lb.test:" + UpdateServer.start(served)).commit();
        launch();
        await(() -> GameSdk.sdkReady(app));
        assertTrue(new File(DATA + ".platformcache/libkxqpplatform.so").exists());
        // Only the sdkver, compver, mainver and chid values are pinned; the other query parameters
        // match the wildcards.
        assertTrue(UpdateServer.requests().stream().anyMatch(r -> r.matches("GET /chksdkupdate.php\\?sdkver=1014&compver=-1&mainver=-1&.*&chid=59371&.*")));
    }

    @Test
    public void withoutPlatformTheMainActivityStarts() throws Exception {
        launch();
        assertEquals("com.example.shenyang.ShenyangActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedExtractionStillStartsTheMainActivity() throws Exception {
        // A plain file sits where the component's folder must go, so extraction cannot create it
        // and resExtracted stays unset.
        write(DATA + "game_res/3rd/jar", new byte[1]); // a file where the component's folder goes
        launch();
        assertNull(prefs("excl_lb_extractInfo").getString("resExtracted", null));
        assertEquals("com.example.shenyang.ShenyangActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts with the platform in place and the component extracted to the phone; then an SD card is there. */
    String extractedBeforeAnSdCard() throws Exception {
        write(DATA + ".platformcache/kxqpplatform.jar", new byte[1]);
        write(DATA + ".platformcache/main.jar", new byte[1]);
        launch();
        assertEquals(DATA + "game_res/3rd/jar/game.jar", PlatSdk.getInstance().lastArgs[0]);
        String cfg = DATA + "game_res/3rd/config/game.cfg";
        // The config is rewritten from its own parsed contents so that it names its jar.
        VersionManager.generateCfgFile(cfg, VersionManager.parseLocalConfig(cfg), true); // naming its jar, as an update writes it
        // The card is mounted only after the first launch, so that launch extracted to phone
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Environment.getExternalStorageDirectory() + "/.com.cm.lnwy.baidu/game_res/3rd/";
    }

    @Test
    public void nextStartMovesTheComponentToTheSdCard() throws Exception {
        String sd = extractedBeforeAnSdCard();
        restart();
        assertEquals(sd + "jar/game.jar", PlatSdk.getInstance().lastArgs[0]);
        // The jar is moved, not copied, so the phone copy is gone.
        assertFalse(new File(DATA + "game_res/3rd/jar/game.jar").exists());
        assertEquals(sd + "jar/game.jar", VersionManager.parseLocalConfig(sd + "config/game.cfg").savePath);
    }

    @Test
    public void retryMovesTheComponentToTheSdCardAndStartsItThere() throws Exception {
        String sd = extractedBeforeAnSdCard();
        // Message code 21 is sent straight to the handler; the test then waits, since the move and
        // restart finish after this looper pass.
        GameUtil.getIntance().sendMessage(Message.obtain(null, 21));
        idle();
        await(() -> (sd + "jar/game.jar").equals(PlatSdk.getInstance().lastArgs[0]));
        assertEquals(sd + "jar/game.jar", VersionManager.parseLocalConfig(sd + "config/game.cfg").savePath);
    }

    @Test
    public void backAsksAndYesQuits() throws Exception {
        KXQP a = launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.dispatchKeyEvent(back);
        idle();
        AlertDialog exit = dialog();
        // The negative button only dismisses the prompt; the activity keeps running until the
        // positive one is pressed.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(exit.isShowing());
        assertFalse(a.isFinishing());
        a.dispatchKeyEvent(back);
        idle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertTrue(prefs("excl_lb_gameInfo").getBoolean("selfKill", false));
        controller.pause().stop().destroy();
        // The version check with check=true is started only once the activity is destroyed after
        // quitting.
        assertTrue(nextService("com.galtenor.open.action.gameverchk").getBooleanExtra("check", false));
    }

    @Test
    public void offeredApkUpdateIsDownloadedCheckedAndOfferedForInstall() throws Exception {
        // The content is 25 characters repeated 200 times, 5000 bytes, big enough for the test to
        // also see a progress broadcast.
        File apk = offerApk("new version of the game, ".repeat(200), "level=1");
        restart();
        download("com.galtenor.open.download.finished");
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.galtenor.open.download.progress".equals(i.getAction())));
        AlertDialog install = dialog();
        assertEquals("A new version is ready. Install it now?", shadowOf(install).getMessage().toString());
        // Cleared so the only activity recorded after "later" is the one that choice starts.
        shadowOf(app).clearNextStartedActivities();
        install.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The main activity is started after a delay, so the looper is advanced 50 ms before
        // waiting for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("com.example.shenyang.ShenyangActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // the next start offers the downloaded apk without downloading it again
        restart();
        // The apk already downloaded is reused, so no download service is started on this start.
        assertNull(nextService("com.galtenor.open.action.apkverchk"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The installer receives a file with exactly the served bytes.
        assertTrue(Arrays.equals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(new File(view.getData().getPath()).toPath())));
    }

    @Test
    public void apkWithWrongMd5IsDeletedAndRetried() throws Exception {
        File apk = offerApk("new version", "level=1");
        restart();
        // The served bytes change after the offer was noted, so the download completes but no
        // longer matches the offer and the failure dialog appears.
        Files.write(apk.toPath(), "damaged".getBytes());
        download("com.galtenor.open.download.finished");
        AlertDialog retry = dialog();
        assertEquals("The download failed.", shadowOf(retry).getTitle().toString());
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent again = nextService("com.galtenor.open.action.apkverchk");
        // Before the retry, the failed file is gone from the folder the retry downloads into.
        assertFalse(new File(again.getStringExtra("filepath"), "game2.apk").exists());
    }

    @Test
    public void failedForcedUpdateQuits() throws Exception {
        File apk = offerApk("new version", "level=1 flag=1");
        restart();
        // Deleting the served file makes the download fail; with flag=1 the launcher shows a toast
        // and finishes.
        apk.delete();
        download("com.galtenor.open.download.error");
        assertEquals("The download failed.", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void forcedUpdateWithoutNetworkAsksForIt() throws Exception {
        offerApk("new version", "level=1 flag=1");
        // With no active network, the forced offer found at restart leads to the network error
        // dialog.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        KXQP a = restart();
        AlertDialog network = dialog();
        assertEquals("Network error", shadowOf(network).getTitle().toString());
        shadowOf(app).clearNextStartedActivities();
        network.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.WIRELESS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(a.isFinishing());
    }

    @Test
    public void noRoomForAnUpdateShowsItsDialogAndForcedQuits() throws Exception {
        // as the background check leaves it for a forced component update that fits nowhere
        prefs("excl_lb_downloadError").edit().putInt("spaceError", 1).putLong("size", Long.MAX_VALUE / 4)
                .putString("forceUpdate", "1").commit();
        KXQP a = launch();
        Dialog space = ShadowDialog.getLatestDialog();
        assertEquals("There is not enough free space to download the update.",
                ((TextView) space.findViewById(android.R.id.message)).getText().toString());
        // button1 is the dialog's positive button id.
        space.findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void quitFromThePromptEndsTheLauncherWithoutStartingTheGame() throws Exception {
        // Only create is run; the quit extra makes the activity finish there, so no game is
        // started.
        controller = Robolectric.buildActivity(KXQP.class, new Intent(app, KXQP.class).putExtra("quit", true)).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(nextService("com.galtenor.open.action.gameverchk").getBooleanExtra("check", false));
    }

    @Test
    public void restoredLauncherFinishesInsteadOfStartingAgain() throws Exception {
        launch();
        shadowOf(app).clearNextStartedActivities();
        // recreate rebuilds the activity from saved state, and the 300 ms idle lets delayed work
        // run before the checks that it finished and started nothing.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
