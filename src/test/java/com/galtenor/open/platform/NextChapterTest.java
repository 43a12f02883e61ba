/*
 * Tests NextChapter by building it with setup() and then sending the Download broadcast that hands
 * it the config, the download type, a local config and the main activity's class name. Each
 * controller is kept so that @After destroys all of them, since some tests open several screens.
 * Helpers act on the newest dialog and idle the main looper after each broadcast or click, so that
 * receivers and dialogs settle before the assertions. service() polls because starts may come from
 * another thread.
 */
package com.galtenor.open.platform;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import com.galtenor.open.ComponentConfig;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The download screen's rules: update prompt, quit choices, finished download, app states. */
@RunWith(RobolectricTestRunner.class)
public class NextChapterTest {
    final Application app = RuntimeEnvironment.getApplication();
    final List<ActivityController<NextChapter>> screens = new ArrayList<>();

    /**
     * Size is 1 MB, shown as "1.00 MB"; the tests use only flag 0 or 4, and with 4 a download-type
     * screen starts the service without asking first.
     */
    static ComponentConfig config(String id, String force, int flag) {
        return new ComponentConfig(id, "com.x.game", "Game", "http://sdk.updates-host.example/g.jar",
                "/tmp/3rd/jar/g.jar", null, 1024 * 1024, "2", "1", "1", force, false, "o", "n", "d", false, flag,
                null, null);
    }

    /**
     * The config reaches the screen by broadcast rather than in the start intent, and the
     * broadcast is sent only after setup(); localDetail is always id local with flag 4.
     */
    NextChapter screen(boolean fromGame, String dlType, ComponentConfig detail) {
        ActivityController<NextChapter> c = Robolectric.buildActivity(NextChapter.class,
                new Intent(app, NextChapter.class).putExtra("gameRunning", fromGame)).setup();
        screens.add(c);
        send(new Intent("com.cm.lnwy.baidu.action.NextChapter.Download").putExtra("detail", detail)
                .putExtra("dlType", dlType).putExtra("localDetail", config("local", "0", 4))
                .putExtra("mainActivity", "com.example.shenyang.ShenyangActivity"));
        return c.get();
    }

    /**
     * Every controller is destroyed, not just the last, which ends the extra screens opened by
     * multi-screen tests.
     */
    @After public void destroy() {
        for (ActivityController<NextChapter> c : screens) c.destroy();
    }

    void send(Intent i) {
        app.sendBroadcast(i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(int button) {
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Waits up to about five seconds (100 × 50 ms) for any started service.
     */
    Intent service() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent s = shadowOf(app).getNextStartedService();
            if (s != null) return s;
            Thread.sleep(50);
        }
        throw new AssertionError("no service started");
    }

    @Test public void updatePromptStoresNoPromptBoxDownloadsInBackgroundOrMovesOnToTheLocalComponent() throws Exception {
        NextChapter n = screen(false, "update", config("g1", "0", 0));
        assertEquals("An update of 1.00 MB is available. You are not on Wi-Fi: downloading uses mobile data.", message());
        // Ticking the box saves gameUpdate=true right away.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.checkbox).performClick();
        assertTrue(app.getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).getBoolean("gameUpdate", false));
        click(android.R.id.button1); // download in background
        assertFalse(app.getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).getBoolean("gameUpdate", true));
        // The background choice sends the task to the back and stores the flag as false again.
        assertTrue(shadowOf(n).isTaskMovedToBack());
        // not on Wi-Fi and no bit 4: mobile data is asked for first
        assertEquals("The download has not finished. Resume it? Mobile data may be used.", message());
        // A second screen with the same config is opened to try the other button.
        screen(false, "update", config("g1", "0", 0));
        click(android.R.id.button2); // not now: the local component (flag 4) goes on
        // The service is started for the local config, not for g1.
        assertEquals("local", service().getStringExtra("gameid"));
    }

    @Test public void quitChoicesFinishTheScreen() throws Exception {
        NextChapter n = screen(true, "update", config("g1", "1", 0));
        // A forced config shows no checkbox.
        assertNull(ShadowDialog.getLatestDialog().findViewById(android.R.id.checkbox));
        click(android.R.id.button2); // forced update: quit game
        assertTrue(n.isFinishing());

        n = screen(true, "download", config("g1", "1", 4));
        // With flag 4 the service for g1 starts with no prompt.
        assertEquals("g1", service().getStringExtra("gameid"));
        send(new Intent("com.cm.lnwy.baiducom.galtenor.open.downloadcomponent.error").putExtra("gameid", "g1")
                .putExtra("error", "Download error"));
        // The error broadcast sets downloadStopped before the quit choice is offered.
        assertTrue(n.downloadStopped);
        click(android.R.id.button2); // forced update failed: quit game
        assertTrue(n.isFinishing());

        n = screen(false, "download", config("g1", "0", 4));
        // Progress -2 brings up the resume question, and declining it finishes the screen.
        send(new Intent("com.galtenor.open.action.downloadcomponent.progress").putExtra("gameid", "g1")
                .putExtra("progress", -2));
        assertEquals("The download has not finished. Resume it? Mobile data may be used.", message());
        click(android.R.id.button2);
        assertTrue(n.isFinishing());

        n = screen(false, "download", config("g1", "0", 4));
        // Back asks whether to quit; yes finishes the screen, and pollThread then ends within two
        // seconds.
        n.onBackPressed();
        click(android.R.id.button1); // quit the game? yes
        assertTrue(n.isFinishing());
        n.pollThread.join(2000);
        assertFalse(n.pollThread.isAlive());
    }

    @Test public void finishedDownloadStartsTheMainActivityAndFinishes() throws Exception {
        NextChapter n = screen(false, "download", config("g1", "0", 4));
        // Progress for another gameid is ignored; only g1's 100 starts the main activity named in
        // the broadcast.
        send(new Intent("com.galtenor.open.action.downloadcomponent.progress").putExtra("gameid", "other")
                .putExtra("progress", 100));
        assertFalse(n.isFinishing());
        send(new Intent("com.galtenor.open.action.downloadcomponent.progress").putExtra("gameid", "g1")
                .putExtra("progress", 100));
        assertEquals("com.example.shenyang.ShenyangActivity",
                shadowOf(n).getNextStartedActivity().getComponent().getClassName());
        assertTrue(n.isFinishing());
    }

    @Test public void appStatesThatFinishTheScreen() {
        // Each row is state, error, apk, then the expected finishing: state 1 finishes only with
        // error 1, and state 2 with error 1 finishes only when an apk is given.
        Object[][] cases = {{1, 0, null, false}, {1, 1, null, true}, {2, 1, null, false}, {2, 1, "a.apk", true}};
        for (Object[] c : cases) {
            // A fresh screen per row keeps one case's finish from carrying into the next.
            NextChapter n = screen(false, "update", config("g1", "0", 0));
            send(new Intent("com.galtenor.open.action.appstate").putExtra("state", (int) c[0])
                    .putExtra("error", (int) c[1]).putExtra("apk", (String) c[2]));
            assertEquals(java.util.Arrays.toString(c), c[3], n.isFinishing());
        }
    }
}
