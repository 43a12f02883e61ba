/*
 * Drives PromptActivity under Robolectric with a ComponentConfig passed as the "detail" extra,
 * then checks the dialog text, what each button starts, and the preferences and files left behind.
 * Every helper follows one pattern: act on the newest ShadowDialog, then idle the main looper so
 * that posted work and broadcasts run before the assertions. On the forced path the prompt hands
 * over to NextChapter, which the test builds from the started intent. It then steers that screen
 * through resume, progress, error, retry and app-state broadcasts, so those steps depend on
 * running in the order written.
 */
package com.galtenor.open;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.cm.lnwy.baidu.R;
import com.galtenor.open.platform.NextChapter;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The update prompt BGService's fw flow opens, and the download screen it switches to. */
@RunWith(RobolectricTestRunner.class)
public class PromptActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a 2 MB component (2 * 1024 * 1024 bytes, shown as "2.00 MB"); only force varies, with
     * "1" giving the forced prompt and "0" the optional one.
     */
    ComponentConfig config(String force) {
        return new ComponentConfig("g1", "com.x.game", "Game", "http://sdk.updates-host.example/g.jar",
                app.getCacheDir() + "/3rd/jar/g.jar", null, 2 * 1024 * 1024, "2", "1", "1", force,
                false, "o", "n", "d", false, 0, null, null);
    }

    /**
     * setup() runs the whole start, so the dialog is already showing when this returns;
     * dataConnection decides whether the mobile-data sentence is appended, as the first two tests
     * show.
     */
    PromptActivity prompt(String force, boolean dataConnection) {
        return Robolectric.buildActivity(PromptActivity.class, new Intent(app, PromptActivity.class)
                .putExtra("detail", config(force)).putExtra("dataConnection", dataConnection)).setup().get();
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, because some starts happen off the main
     * thread; null and Boolean.FALSE both mean not yet, so the same helper waits for an intent or
     * for a boolean such as isFinishing.
     */
    static <T> T await(Supplier<T> s) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            T t = s.get();
            if (t != null && !Boolean.FALSE.equals(t)) return t;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Returns the dialog that was clicked, which may already have been replaced by a newer one
     * once the looper has run.
     */
    static Dialog click(int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /**
     * Reads the standard message view of whichever dialog was shown last.
     */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Each broadcast is tagged with gameid g1 to match the config, and the looper is idled so that
     * receivers run before the next assertion.
     */
    void broadcast(Intent i) {
        app.sendBroadcast(i.putExtra("gameid", "g1"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void forcedUpdateSwitchesToDownloadScreenThatFollowsTheService() throws Exception {
        PromptActivity p = prompt("1", true);
        assertEquals("An update of 2.00 MB is available. You are not on Wi-Fi: downloading uses mobile data.", message());
        click(android.R.id.button1);
        // The switch to the download screen may come from another thread, so the start is awaited
        // rather than read once.
        Intent next = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(NextChapter.class.getName(), next.getComponent().getClassName());
        // The screen is built from the exact intent the prompt started, so it receives the same
        // extras the prompt passed on.
        ActivityController<NextChapter> c = Robolectric.buildActivity(NextChapter.class, next).setup();
        NextChapter n = c.get();
        // The prompt must be finishing before the download screen's dialogs are read; idling
        // afterwards lets that screen show its own update prompt.
        await(p::isFinishing);
        shadowOf(Looper.getMainLooper()).idle();
        click(android.R.id.button1); // the forced update: yes
        assertEquals("The download has not finished. Resume it? Mobile data may be used.", message());
        click(android.R.id.button1); // resume over mobile data
        Intent s = await(() -> shadowOf(app).getNextStartedService());
        assertEquals("com.galtenor.open.action.gameverchk", s.getAction());
        assertEquals("g1", s.getStringExtra("gameid"));
        // A progress of 40 updates both the bar and the status text.
        broadcast(new Intent("com.galtenor.open.action.downloadcomponent.progress").putExtra("progress", 40));
        assertEquals(40, ((ProgressBar) n.findViewById(R.id.lebian_dl_progress)).getProgress());
        assertEquals("Downloaded: 40%", ((TextView) n.findViewById(R.id.lebian_dl_status)).getText().toString());
        // The error action has a different prefix from the other actions; the dialog shows the
        // error extra unchanged.
        broadcast(new Intent("com.cm.lnwy.baiducom.galtenor.open.downloadcomponent.error").putExtra("error", "Download error"));
        assertEquals("Download error", message());
        click(android.R.id.button1); // retry
        // Retry resets the bar to 0 and starts the service again for the same game.
        assertEquals(0, ((ProgressBar) n.findViewById(R.id.lebian_dl_progress)).getProgress());
        assertEquals("g1", await(() -> shadowOf(app).getNextStartedService()).getStringExtra("gameid"));
        // App state 3 finishes the download screen; destroy() then ends its lifecycle before the
        // test returns.
        broadcast(new Intent("com.galtenor.open.action.appstate").putExtra("state", 3));
        assertTrue(n.isFinishing());
        c.destroy();
    }

    @Test public void backgroundDownloadStoresNoPromptBoxAndStartsTheServiceQuietly() {
        PromptActivity p = prompt("0", false);
        assertEquals("An update of 2.00 MB is available.", message());
        assertEquals("Notice", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // Ticking the box stores gameUpdate=true at once, before any button is pressed.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.checkbox).performClick();
        assertTrue(app.getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).getBoolean("gameUpdate", false));
        click(android.R.id.button1); // download in background
        // The background choice starts the service synchronously, so no polling is needed;
        // defaults of true make a missing autodl or check extra fail the assertion too.
        Intent s = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.open.action.gameverchk", s.getAction());
        assertEquals("g1", s.getStringExtra("gameid"));
        assertFalse(s.getBooleanExtra("autodl", true) || s.getBooleanExtra("check", true));
        assertTrue(p.isFinishing());
        // A cfg for the component is written under the cache's 3rd/downloading, and the no-prompt
        // flag is stored as false after the background choice.
        assertTrue(new File(app.getCacheDir(), "3rd/downloading/com.x.game.cfg").exists());
        assertFalse(app.getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).getBoolean("gameUpdate", true));
    }

    @Test public void forcedUpdateOpensTheReadyGameOrQuits() throws Exception {
        // With storage mounted, the ready-component lookup uses the sdcard tree built below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String dir = Environment.getExternalStorageDirectory() + "/.com.cm.lnwy.baidu/game_res/3rd/";
        File jar = new File(dir + "jar/com.x.game.jar");
        jar.getParentFile().mkdirs();
        Files.write(jar.toPath(), "x".getBytes());
        ComponentConfig ready = config("1");
        ready.savePath = jar.getPath();
        ready.diffMd5 = "9dd4e461268c8034f5c8564e155c67a6"; // md5 of "x"
        // The cfg names the jar that exists and its md5, so the prompt treats the update as
        // already downloaded.
        VersionManager.generateCfgFile(dir + "config/com.x.game.cfg", ready, true);
        Robolectric.buildActivity(PromptActivity.class, new Intent(app, PromptActivity.class)
                .putExtra("detail", ready)).setup();
        click(android.R.id.button1); // yes: the update is already there, the game opens
        Intent open = shadowOf(app).getNextStartedActivity();
        // Yes then opens KXQP, with no quit extra.
        assertEquals("com.galtenor.open.KXQP", open.getComponent().getClassName());
        assertFalse(open.hasExtra("quit"));

        PromptActivity p = prompt("1", false);
        // A forced prompt has no checkbox.
        assertNull(ShadowDialog.getLatestDialog().findViewById(android.R.id.checkbox));
        click(android.R.id.button2); // quit game
        assertTrue(p.isFinishing());
        // Quitting starts an activity carrying quit=true and records selfKill in excl_lb_gameInfo.
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("quit", false));
        assertTrue(app.getSharedPreferences("excl_lb_gameInfo", Context.MODE_PRIVATE).getBoolean("selfKill", false));
    }
}
