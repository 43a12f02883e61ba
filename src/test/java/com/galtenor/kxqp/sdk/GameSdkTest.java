/*
 * Checks, in one Robolectric test, that each GameSdk call reaches PlatSdk with the expected action
 * code and arguments, which it reads from PlatSdk's lastAction and lastArgs after the call. It
 * builds a small game apk as a zip holding only a manifest entry, runs the launcher calls on it
 * and on a path that does not exist, compares the SDK's md5 helpers with FileTools.md5, and reads
 * the version values recorded after getAllInfos.
 */
package com.galtenor.kxqp.sdk;

import android.app.Application;

import com.galtenor.kxqp.PlatSdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.Map;

import static com.cm.lnwy.baidu.FileTools.md5;
import static com.cm.lnwy.baidu.FileTools.zip;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GameSdkTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Field initializers run in order: the SDK is taken first, then PlatSdk's static instance is
     * cleared, so getInstance on the next line builds a new platform.
     */
    private final GameSdk sdk = GameSdk.getInstance();
    {
        // a fresh platform: tests before this one may have started games on it
        ReflectionHelpers.setStaticField(PlatSdk.class, "instance", null);
    }
    private final PlatSdk plat = PlatSdk.getInstance();

    /**
     * Runs the call, then expects that action and those arguments on the platform; with no
     * arguments it expects lastArgs to be null, as assertArrayEquals accepts two nulls.
     */
    private void reaches(int action, Runnable call, Object... args) {
        call.run();
        assertEquals(action, plat.lastAction);
        assertArrayEquals(args.length == 0 ? null : args, plat.lastArgs);
    }

    @Test
    public void launcherAndGameDriveThePlatform() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A zip with only an AndroidManifest.xml entry serves as the game apk; missing.apk is
        // never created.
        String game = zip(new File(tmp.getRoot(), "game.apk"), "AndroidManifest.xml").getPath();
        String missing = tmp.getRoot() + "/missing.apk";
        sdk.sdkInit(app, "extras");
        assertArrayEquals(new Object[] {app, "extras"}, plat.lastArgs);
        // After the one-argument init the platform's last action is 0.
        sdk.sdkInit(app);
        assertEquals(0, plat.lastAction);

        assertTrue(sdk.startApp(game));
        assertArrayEquals(new Object[] {game, null, true}, plat.lastArgs);
        assertFalse(sdk.startApp(missing, false));
        assertFalse(sdk.preStart(missing));
        assertFalse(sdk.makeAppCache(missing));
        assertFalse(sdk.isVmRunnable(missing));
        // game is still the first recorded argument, left by startApp, so none of the calls on the
        // missing path passed it to the platform.
        assertEquals(game, plat.lastArgs[0]);
        assertTrue(sdk.isVmRunnable(game));
        assertFalse(sdk.allowPreStart());
        assertTrue(sdk.makeAppCache(game));
        assertTrue(sdk.supportTest());
        assertEquals(1, sdk.sdkAppCheck(game));
        assertFalse(sdk.isEncrypted(game));

        assertTrue(sdk.downloadApp("g7"));
        assertTrue(sdk.downloadAppIcon("g7"));
        List<AppDetails> local = sdk.getLocalAppList();
        assertEquals(game, local.get(0).localPath);
        // size is the apk file's length in bytes.
        assertEquals(new File(game).length(), local.get(0).size);
        assertEquals("g7", ((AppDetails) sdk.getServerAppList().get(0)).id);
        // Two apps in all: the local apk and the server entry g7.
        assertEquals(2, sdk.getAllAppList().size());
        sdk.backup("/b", 3, true);
        assertEquals(List.of(3), sdk.getCachedAppList());

        // sdkExit records action 1; sdkInit follows so the remaining calls run on an initialized
        // SDK.
        reaches(1, sdk::sdkExit);
        sdk.sdkInit(app);
        // The resume state arrives at the platform as the argument 2.
        reaches(32, () -> sdk.notifyState(GameSdk.ACTIVITY_STATE_TYPE_RESUME), 2);
        reaches(29, () -> sdk.stopApp(game), game);
        reaches(4, () -> sdk.clearAppData(game), game);
        reaches(5, () -> sdk.backupAppData(game, "d"), game, "d");
        reaches(6, () -> sdk.restoreAppData(game, "s"), game, "s");
        reaches(7, () -> sdk.clearAppDataByPkgName("p"), "p");
        reaches(14, () -> sdk.stopDownloadingApp("g8"), "g8");
        reaches(16, () -> sdk.removeApp("g7"), "g7");
        reaches(17, () -> sdk.setGameUrl("http://g/"), "http://g/");
        reaches(18, () -> sdk.setPlatformUrl("http://p/"), "http://p/");
        reaches(19, () -> sdk.useCustomizedDownloadNotify(true), true);
        reaches(22, () -> sdk.encrypt(game), game);
        reaches(23, () -> sdk.decrypt(game), game);
        reaches(24, () -> sdk.addToWhiteList("p"), "p");
        reaches(25, () -> sdk.setBackupPath("/b"), "/b");
        reaches(28, () -> sdk.restore("/b", 3), "/b", 3);
        reaches(30, () -> sdk.doDexOpt("l", "pl", "p"), "l", "pl", "p");
        reaches(31, () -> sdk.makeCache("s", "i", "p"), "s", "i", "p");
        reaches(34, () -> sdk.setEnable(1), 1);

        byte[] bytes = java.nio.file.Files.readAllBytes(new File(game).toPath());
        // Both helpers must equal FileTools.md5, 32 lowercase hex digits, for the file and for a
        // stream of the same bytes.
        assertEquals(md5(game), sdk.computeFileMd5(game));
        assertEquals(md5(game), sdk.computeStreamMd5(new ByteArrayInputStream(bytes)));

        GameSdk.getAllInfos(app, true);
        assertEquals(17900, sdk.getCompVersion());
        assertEquals(1002, sdk.getMainVersion());
        // Read reflectively because the test checks raw entries of GameSdk's static infoMaps after
        // getAllInfos.
        Map infos = ReflectionHelpers.getStaticField(GameSdk.class, "infoMaps");
        assertEquals("59371", infos.get("apkmainch"));
        assertEquals("1014", infos.get("otaver"));
    }
}
