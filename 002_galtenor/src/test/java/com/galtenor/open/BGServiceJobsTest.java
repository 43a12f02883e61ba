package com.galtenor.open;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Jobs 11, 12, 14 and 18: BGService started by intents, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class BGServiceJobsTest {
    final Application app = RuntimeEnvironment.getApplication();

    static Intent intent(String action) {
        return new Intent("com.galtenor.open.action." + action).setPackage("com.cm.lnwy.baidu");
    }

    /** Starts the service with the intent, waits until its threads are done. */
    ServiceController<BGService> start(Intent intent) throws InterruptedException {
        ServiceController<BGService> c = Robolectric.buildService(BGService.class, intent).create().startCommand(0, 1);
        awaitIdle();
        return c;
    }

    static void awaitIdle() throws InterruptedException {
        for (int i = 0; i < 600 && BGService.isBusy(); i++) Thread.sleep(50);
        assertFalse("service still busy", BGService.isBusy());
    }

    Intent broadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) if (action.equals(sent.get(i).getAction())) return sent.get(i);
        return null;
    }

    @Test public void apkDownloadFailureSendsErrorThenIdleServiceUnbindsAndStops() throws Exception {
        File dir = new File(app.getCacheDir(), "apk");
        Intent i = intent("apkverchk").putExtra("urlpath", "http://localhost:1/new.apk")
                .putExtra("filename", "new.apk").putExtra("filepath", dir.getPath()).putExtra("type", "apk");
        ServiceController<BGService> c = start(i);
        assertNotNull(broadcast("com.cm.lnwy.baidu.action.bindreq"));
        assertEquals("The download failed.",
                broadcast("com.galtenor.open.download.error").getStringExtra("error"));
        assertNull(broadcast("com.cm.lnwy.baidu.action.unbindreq"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(200);
        assertNotNull(broadcast("com.cm.lnwy.baidu.action.unbindreq"));
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(200);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
    }
}
