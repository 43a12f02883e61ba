/*
 * Exercises VersionManager and GameUtil against a local UpdateServer that serves a temporary
 * folder of files, with the spare domain preference pointing at it so that queries reach it. setUp
 * must run in order: start the server, store its port, give GameUtil the context, then init the
 * VersionManager singleton. tearDown stops the server and deletes the app's data path, so
 * installed cfgs and jars do not carry over into the next test. The tests cover update and
 * download queries, cfg round trips, choice of download directory, META-INF copying into jars and
 * detection of the remote game process.
 */
package com.galtenor.open;

import static com.cm.lnwy.baidu.FileTools.delete;
import static com.cm.lnwy.baidu.FileTools.md5;
import static com.cm.lnwy.baidu.FileTools.write;
import static com.cm.lnwy.baidu.FileTools.zip;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Process;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
    /**
     * Each test gets a fresh folder, and the served files live inside it.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The app's private data path; RES below it is where downloaded components go, as the
     * queryDownloadList assertion shows.
     */
    static final String DATA = "/data/data/com.cm.lnwy.baidu/";
    static final String RES = DATA + "game_res/3rd/";
    Application app;
    VersionManager vm;
    File served;
    int port;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        served = tmp.newFolder("served");
        // The server picks its own port, so the stored domain must include that port.
        port = UpdateServer.start(served);
        // commit() writes synchronously, so the domain is stored before the VersionManager is
        // initialised below.
        prefs("excl_lb_domain").edit().putString("spareDomain", "lb.test:" + port).commit();
        GameUtil.getIntance().setContext(app);
        vm = VersionManager.getInstance();
        vm.init(app);
    }

    @After public void tearDown() {
        UpdateServer.stop();
        // Deleting DATA also removes everything under RES.
        delete(new File(DATA));
    }

    SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    /** An installed component cfg + jar of the given version and jar content. */
    ComponentConfig install(String dir, String version, String jar) throws Exception {
        // The jar is written first so that the cfg can point at its real path; gameId 20000 and
        // gameLib game match the served offers and the bundled cfg.
        File f = write(dir + "jar/game.jar", jar.getBytes());
        ComponentConfig c = new ComponentConfig("20000", "game", "g", null, f.getPath(), null, 0L, version, "1",
                "1", "0", false, null, null, null, false, 0, null, null);
        VersionManager.generateCfgFile(dir + "config/game.cfg", c, true);
        return c;
    }

    @Test public void queriesAnswerWhatTheServedFilesSay() throws Exception {
        // Each offers line holds a type, a path under served, and key=value fields; the apk line
        // sets vcode 3 and flag 1, the component line sets gameid, gamelib, version, force and
        // level.
        write(served + "/offers.txt", ("apk app/3.apk vcode=3 flag=1\n"
                + "component comp/game.jar gameid=20000 gamelib=game version=2 force=1 level=1\n").getBytes());
        File apk = write(served + "/app/3.apk", "apk-v3".getBytes());
        File jar = write(served + "/comp/game.jar", "jar-v2".getBytes());

        // Only the apk offer comes back; its size 6 is the byte length of "apk-v3", and its md5 is
        // computed from the served file.
        List<UpdateInfo> infos = vm.queryUpdateInfo(null);
        assertEquals(1, infos.size());
        UpdateInfo info = infos.get(0);
        String url = "http://lb.test:" + port + "/app/3.apk";
        assertEquals("apk|true|" + url + "|3|6|" + md5(apk.getPath()) + "|1",
                info.type + "|" + info.forced + "|" + info.url + "|" + info.version + "|" + info.size + "|" + info.md5 + "|" + info.level);
        // The same offer is also stored as one semicolon-separated string in updateInfoOpen.
        assertEquals("type=apk;force=true;url=" + url + ";version=3;size=6;md5=" + md5(apk.getPath()),
                prefs("excl_lb_updateInfo").getString("updateInfoOpen", null));

        // The component comes back with size 6 (the length of "jar-v2") and a .tmp save path under
        // RES, and 2 is stored as queryUpdateResult.
        List<ComponentConfig> list = vm.queryDownloadList(1, 2);
        assertEquals(1, list.size());
        ComponentConfig c = list.get(0);
        assertEquals("20000", c.gameId);
        assertEquals(6, c.size);
        assertEquals(md5(jar.getPath()), c.diffMd5);
        assertEquals(RES + "jar/game.jar.tmp", c.savePath);
        assertTrue(c.updateInfo.forced);
        assertEquals(2, prefs("excl_lb_gameInfo").getInt("queryUpdateResult", 0));
    }

    @Test public void cfgReadsBackAsWritten() throws Exception {
        // The ampersands, quotes and angle brackets check that such characters survive the write
        // and the read back.
        ComponentConfig c = new ComponentConfig("20000", "game", "A & \"B\"", "http://h/x?a=1&b=<2>",
                "/s/game_res/3rd/jar/game.jar.tmp", null, 1234L, "2", "3", "1", "1", true, "o", "n", "d", true, 4,
                "title", "msg");
        c.md5 = "m";
        String path = tmp.getRoot() + "/3rd/downloading/game.cfg";
        VersionManager.generateCfgFile(path, c, true);
        // The read-back below still matches c, which shows that a write with false does not
        // replace an existing cfg.
        VersionManager.generateCfgFile(path, install(tmp.getRoot() + "/x/", "9", "j"), false);
        ComponentConfig r = VersionManager.parseLocalConfig(path);
        String[] fields = {"gameId", "gameLib", "gameName", "urlPath", "savePath", "size", "version", "level", "type",
                "forceUpdate", "patch", "oldMd5", "newMd5", "diffMd5", "autoDl", "flag", "notifyTitle", "notifyMsg", "md5"};
        // Fields are compared by reflection through String.valueOf, so a null compares as "null"
        // and numbers compare as text.
        for (String name : fields) {
            assertEquals(name, String.valueOf(ComponentConfig.class.getField(name).get(c)),
                    String.valueOf(ComponentConfig.class.getField(name).get(r)));
        }
        // configPath is checked on its own: it equals the path the cfg was read from.
        assertEquals(path, r.configPath);

        // the bundled cfg names no savepath: its jar lies beside the config folder
        File bundled = new File("src/main/assets/extract/3rd/config/game.cfg");
        File copy = new File(tmp.getRoot(), "game_res/3rd/config/game.cfg");
        copy.getParentFile().mkdirs();
        GameUtil.getIntance().copyFile(bundled, copy);
        r = VersionManager.parseLocalConfig(copy.getPath());
        assertEquals("20000", r.gameId);
        // The jar path is derived from where the copy sits, not from the cfg's contents.
        assertEquals(tmp.getRoot() + "/game_res/3rd/jar/game.jar", r.savePath);
        // A missing file yields null rather than an exception.
        assertNull(VersionManager.parseLocalConfig(tmp.getRoot() + "/missing.cfg"));
    }

    @Test public void downloadDirPrefersSdCardAndKeeps20MbOnThePhone() {
        new File(DATA).mkdirs();
        long phone = GameUtil.getFreeSpace(DATA);
        // For a free space F, a request of F minus 60 MB leaves 60 MB and DATA is chosen, while F
        // minus 1 MB leaves 1 MB, under the 20 MB reserve, so null comes back.
        assertEquals(DATA, vm.getDownloadDir(phone - (60 << 20)));
        assertNull(vm.getDownloadDir(phone - (1 << 20)));
        // Once storage is mounted, the sdcard's hidden package folder is chosen when it has room;
        // a request of Long.MAX_VALUE / 2 fits nowhere and gives null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sd = Environment.getExternalStorageDirectory();
        assertEquals(sd.getPath() + "/.com.cm.lnwy.baidu/", vm.getDownloadDir(GameUtil.getFreeSpace(sd) - (50 << 20)));
        assertNull(vm.getDownloadDir(Long.MAX_VALUE / 2));
    }

    @Test public void metaInfoGoesOnlyIntoUnsignedJars() throws Exception {
        // The apk carries a signature entry, and signed.jar already has a META-INF entry.
        File apk = zip(tmp.newFile("app.apk"), "META-INF/CERT.RSA", "classes.dex");
        File signed = zip(tmp.newFile("signed.jar"), "META-INF/MANIFEST.MF", "a.txt");
        File unsigned = zip(tmp.newFile("unsigned.jar"), "a.txt");
        String before = md5(signed.getPath());
        GameUtil.getIntance().copyMetaInfo(apk.getPath(), signed.getPath());
        GameUtil.getIntance().copyMetaInfo(apk.getPath(), unsigned.getPath());
        // A jar that already has META-INF stays byte-for-byte unchanged, as its md5 shows.
        assertEquals(before, md5(signed.getPath()));
        ZipFile z = new ZipFile(unsigned);
        // The unsigned jar gains the apk's CERT.RSA but not classes.dex, for two entries in all.
        assertEquals(2, z.size());
        assertNotNull(z.getEntry("META-INF/CERT.RSA"));
        assertNotNull(z.getEntry("a.txt"));
        z.close();
    }

    @Test public void remotePidIsOnlyThisAppsGameProcess() {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        String[] names = {"com.cm.lnwy.baidu:download", "com.cm.lnwy.baidu:platform.gameplugin", "com.cm.lnwy.baidu:platform.gameplugin"};
        for (int i = 0; i < names.length; i++) {
            // Pids 100, 101 and 102 are added one at a time, and the result is checked after each.
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(names[i], 100 + i, null);
            // The second process runs under another uid, so only the third, pid 102, with this
            // app's uid and the gameplugin name, counts; the download process alone gives 0.
            info.uid = Process.myUid() + (i == 1 ? 1 : 0);
            list.add(info);
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(list);
            assertEquals(i == 2 ? 102 : 0, GameUtil.getIntance().remoteRunningPid());
        }
    }
}
