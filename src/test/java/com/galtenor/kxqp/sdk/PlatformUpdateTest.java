/*
 * Tests the platform update against the update server. The first test offers a vm zip and a main
 * zip, then expects downloadSdk to unpack both into the app's .platformcache, raise the recorded
 * component and main versions and make sdkReady true. The second test runs DownloadTask directly:
 * a damaged or mismatched download is dropped with an error broadcast, a complete .dload file left
 * beforehand is installed, and an unreachable server gives an error. cleanUp stops the server and
 * deletes what the tests write under the app's data folder, so each test starts with no installed
 * platform.
 */
package com.galtenor.kxqp.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import stubs.update.UpdateServer;

import static com.cm.lnwy.baidu.FileTools.delete;
import static com.cm.lnwy.baidu.FileTools.md5;
import static com.cm.lnwy.baidu.FileTools.zip;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlatformUpdateTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's data folder, where .platformcache and game_res live.
     */
    private final String data = "/data/data/" + app.getPackageName() + "/";

    // the queryUpdate broadcasts a finished platform download sends
    private List<Intent> updated() {
        // Counts only queryUpdate broadcasts whose showDialog is false; a broadcast without the
        // extra defaults to true and is left out.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.galtenor.open.action.queryUpdate".equals(i.getAction())
                && !i.getBooleanExtra("showDialog", true)).collect(Collectors.toList());
    }

    @After
    public void cleanUp() throws Exception {
        UpdateServer.stop();
        for (String path : new String[] {".platformcache", "game_res/compVersion", "game_res/verinfo.cfg"}) {
            delete(new File(data + path));
        }
    }

    /** Offers the platform in served: the vm zip (compver 17901) and main.jar (mainver 1003). */
    public static File offerPlatform(File served) throws Exception {
        zip(new File(served, "vm.zip"), "kxqpplatform.jar", "libkxqpplatform.so");
        zip(new File(served, "main.zip"), "main.jar");
        // Each line names a served file with its tp and vcode; 17901 and 1003 are the versions the
        // test then expects installed.
        Files.write(new File(served, "offers.txt").toPath(), "sdk vm.zip tp=zip vcode=17901\nsdk main.zip tp=main vcode=1003\n".getBytes());
        return served;
    }

    @Test
    public void downloadSdkUnpacksThePlatformUpdateAndTheSdkTurnsReady() throws Exception {
        File served = offerPlatform(tmp.newFolder());
        // The spare domain is set before any update call, so the SDK reaches this server's port.
        app.getSharedPreferences("excl_lb_domain", Context.MODE_MULTI_PROCESS).edit().putString("spareDomain", "lb.test:" + UpdateServer.start(served)).commit();
        List<Integer> results = new ArrayList<>();
        GameSdk.queryUpdate(app, results::add);
        // Before any download the query reports 2 and the SDK is not ready.
        assertEquals(List.of(2), results);
        assertFalse(GameSdk.sdkReady(app));

        GameSdk.getInstance().sdkInit(app);
        GameSdk.downloadSdk(app);
        // Polls up to 100 times at 100 ms, about 10 s, for the two broadcasts of the finished vm
        // and main downloads.
        for (int i = 0; i < 100 && updated().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(2, updated().size());
        assertTrue(GameSdk.sdkReady(app));
        // The vm zip unpacks under tmp/vm and main under tmp/main, while the .so entry is placed
        // directly in .platformcache.
        assertTrue(new File(data + ".platformcache/tmp/vm/kxqpplatform.jar").exists());
        assertTrue(new File(data + ".platformcache/tmp/main/main.jar").exists());
        assertTrue(new File(data + ".platformcache/libkxqpplatform.so").exists());
        assertEquals("17901", GameUtilBuild.getCurrentCompVersion(app));
        assertEquals("1003", GameUtilBuild.getCurrentMainVersion(app));

        // This time the result comes from the updateInfo broadcast: once the main looper runs, the
        // listener holds 2 and then 1.
        GameSdk.queryUpdate(app, results::add);
        app.sendBroadcast(new Intent("com.galtenor.open.action.updateInfo").putExtra("result", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(2, 1), results);
    }

    @Test
    public void damagedDownloadIsDroppedAndTheNextAttemptInstalls() throws Exception {
        File served = tmp.newFolder();
        String url = "http://localhost:" + UpdateServer.start(served) + "/vm.zip";
        String dir = tmp.newFolder().getPath();
        File vm = new File(served, "vm.zip");
        // Served content that is not a zip, with its own correct md5, so only the unpacking can
        // fail.
        Files.write(vm.toPath(), "not a zip".getBytes());
        new DownloadTask(app, url, "vm.zip", dir, md5(vm.getPath()), "zip", "17901", false, "9").run();
        // The failed download leaves no .dload file and no compVersion, and sends one error
        // broadcast.
        assertFalse(new File(dir, "vm.zip.dload").exists());
        assertFalse(new File(data + "game_res/compVersion").exists());
        assertEquals(1, errors().size());

        zip(vm, "kxqpplatform.jar");
        // A valid zip but a digest that does not match it: nothing is kept and a second error is
        // sent.
        new DownloadTask(app, url, "vm.zip", dir, "0123456789abcdef0123456789abcdef", "zip", "17901", false, "9").run();
        assertFalse("md5 mismatch", new File(dir, "vm.zip.dload").exists() || new File(data + "game_res/compVersion").exists());
        assertEquals(2, errors().size());

        // a complete download left before it was unpacked
        Files.copy(vm.toPath(), new File(dir, "vm.zip.dload").toPath());
        new DownloadTask(app, url, "vm.zip", dir, md5(vm.getPath()), "zip", "17901", false, "9").run();
        assertTrue(new File(data + ".platformcache/tmp/vm/kxqpplatform.jar").exists());
        // The finished download stays in dir under its plain name.
        assertTrue(new File(dir, "vm.zip").exists());
        assertEquals("17901", GameUtilBuild.getCurrentCompVersion(app));

        UpdateServer.stop();
        // With the server stopped the fetch fails, and the third error carries the generic
        // download-failure text.
        new DownloadTask(app, url, "vm.zip.2", dir, "", "zip", "17902", false, "9").run();
        assertEquals(3, errors().size());
        assertEquals("The download failed.", errors().get(2).getStringExtra("error"));
    }

    private List<Intent> errors() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.galtenor.kxqp.download.error".equals(i.getAction())).collect(Collectors.toList());
    }
}
