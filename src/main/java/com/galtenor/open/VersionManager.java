/*
 * Singleton, set up by init with a context, that keeps component jars and their XML cfg files
 * under game_res/3rd/ on the phone and, when mounted, on the sd card. A downloaded component waits
 * in 3rd/ready/ until convey moves its jar into 3rd/, rewrites its cfg there and deletes older
 * copies from the other storage root. The update queries are HTTP GETs to a base domain the server
 * may replace; their XML answers are parsed with pull parsers, and the outcome lands in shared
 * preferences and a broadcast. Every method that reads context needs init to have run first.
 */
package com.galtenor.open;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Keeps the game components: their cfg files, the folders they live in, the update queries to the
 * server and the hand-over ("convey") of components that were downloaded while the game ran.
 *
 * A component cfg file, the bundled component's cfg and the server's component answer are one format:
 * &lt;component gameid gamelib gamename url savepath size version level type force patch omd5 nmd5 dmd5
 * md5 autodl flag title msg/&gt; (a cfg file holds one, the answer a &lt;components&gt; list). A cfg
 * without savepath names the jar beside its folder: .../3rd/config/x.cfg -> .../3rd/jar/&lt;gamelib&gt;.jar.
 */
public class VersionManager {

    private static final String TAG = "VersionManager";
    private static final String DEFAULT_DOMAIN = "updates-host.example";

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static VersionManager instance = null;

    /**
     * Null until init runs; prefs, getComponentDirs and every query dereference it.
     */
    Context context;
    /**
     * Reset at the start of each convey and set to the jar each successful move installs, so after
     * a run it names the last one.
     */
    private String newVersionPath = null;

    /**
     * Synchronized so callers on different threads all receive the same single instance.
     */
    public static synchronized VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
        }
        return instance;
    }

    private VersionManager() {
    }

    public void init(Context context) {
        // The application context is kept so the singleton holds no activity; the given context is
        // used only when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private SharedPreferences prefs(String name) {
        // From Honeycomb on the file is opened in MODE_MULTI_PROCESS, so each call picks up values
        // another process committed; older versions get MODE_PRIVATE.
        return context.getSharedPreferences(name, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
    }

    public boolean isConveying() {
        // Set by convey before it moves anything and cleared in its finally block; it stays true
        // if the process ends mid-convey.
        return prefs("excl_lb_extractInfo").getBoolean("conveying", false);
    }

    public void clearConveying() {
        prefs("excl_lb_extractInfo").edit().remove("conveying").commit();
    }

    /** Hands over the components of this game (all for an empty id) waiting in 3rd/ready/. */
    public void conveyGame(String gameId) {
        // skipRunning is false here, so the running game's own components are moved too; a null or
        // empty id skips the id check and matches every cfg.
        convey(gameId, false);
    }

    /** Hands over every component waiting in 3rd/ready/ whose game does not run. */
    public void conveyAll() {
        // A null id matches every cfg, and skipRunning leaves out the components of the game
        // isGameRunning reports, so a started game's jar stays in place.
        convey(null, true);
    }

    /**
     * Synchronized on the instance, so two conveys never move files at once. For each storage root
     * it reads every waiting cfg, moves its jar from 3rd/ready/ to 3rd/, writes the cfg beside it
     * and records the launch target in excl_lb_extractInfo.
     */
    private synchronized void convey(String gameId, boolean skipRunning) {
        newVersionPath = null;
        // The flag is committed before any file moves and cleared in finally, so it is false again
        // even when an exception escapes.
        prefs("excl_lb_extractInfo").edit().putBoolean("conveying", true).commit();
        try {
            for (String dir : getComponentDirs()) {
                // listFiles gives null when ready/config/ is missing or unreadable; that root is
                // then skipped.
                File[] cfgs = new File(dir + "ready/config/").listFiles(new ComponentCfgFilter(this));
                if (cfgs == null) {
                    continue;
                }
                for (File cfg : cfgs) {
                    ComponentConfig config = parseLocalConfig(cfg.getPath());
                    // Skipped: unreadable cfgs, cfgs without gameid, those of another game when an
                    // id was given, and those of the running game when skipRunning is set.
                    if (config == null || config.gameId == null
                            || (gameId != null && gameId.length() > 0 && !gameId.equals(config.gameId))
                            || (skipRunning && isGameRunning(config.gameId))) {
                        continue;
                    }
                    File ready = new File(config.savePath);
                    // A cfg whose waiting jar is gone is deleted so later runs stop seeing it.
                    if (!ready.exists()) {
                        cfg.delete();
                        continue;
                    }
                    // Example: .../game_res/3rd/ready/jar/g.jar becomes .../game_res/3rd/jar/g.jar
                    // on the same storage root, so renameTo moves it without copying.
                    File target = new File(config.savePath.replace("/3rd/ready/", "/3rd/"));
                    target.getParentFile().mkdirs();
                    // The installed jar is deleted first so renameTo does not meet an existing
                    // file.
                    target.delete();
                    // On failure the waiting jar and its cfg stay in ready/ for a later convey.
                    if (!ready.renameTo(target)) {
                        Log.d(TAG, "convey failed " + ready);
                        continue;
                    }
                    config.savePath = target.getPath();
                    // The cfg is rewritten under 3rd/config/ with the new savePath, overwriting
                    // the installed one, and the waiting cfg is deleted only after that write.
                    generateCfgFile(cfg.getPath().replace("/3rd/ready/", "/3rd/"), config, true);
                    cfg.delete();
                    newVersionPath = target.getPath();
                    Log.d(TAG, "conveyed " + config.gameId + " to " + newVersionPath);

                    SharedPreferences sp = prefs("excl_lb_extractInfo");
                    String lastGid = sp.getString("gid", null);
                    // The launch entry changes only when no game was recorded yet or the recorded
                    // game is this one; resExtracted keeps the part before "3rd/", e.g.
                    // "/data/data/p/game_res/3rd/" gives "/data/data/p/game_res/".
                    if (lastGid == null || config.gameId.equals(lastGid)) {
                        sp.edit().putString("components", config.gameLib + ".cfg")
                                .putString("resExtracted", dir.substring(0, dir.indexOf("3rd/")))
                                .putString("gid", config.gameId).commit();
                    }
                    // Copies of the same gamelib on the other storage root, installed or waiting,
                    // are deleted, so the conveyed jar is the only one left.
                    for (String other : getComponentDirs()) {
                        if (!other.equals(dir)) {
                            removeOldVersion(other, config.gameLib);
                        }
                    }
                }
            }
        } finally {
            clearConveying();
        }
    }

    /** The component jar the last convey installed, null when it installed none. */
    public String getNewVersionPath() {
        return newVersionPath;
    }

    /**
     * Reads the first component element of a cfg file and stores the file's path in configPath;
     * null when the file cannot be read or parsed or holds no component.
     */
    public static ComponentConfig parseLocalConfig(String path) {
        try {
            InputStream in = new FileInputStream(path);
            List<ComponentConfig> list;
            try {
                list = parseComponents(in);
            } finally {
                in.close();
            }
            if (list.isEmpty()) {
                return null;
            }
            ComponentConfig config = list.get(0);
            config.configPath = path;
            int dirIndex = path.lastIndexOf("/config/");
            // A missing savepath is derived only for a file inside a config/ folder:
            // ".../3rd/config/x.cfg" with gamelib "lib" gives ".../3rd/jar/lib.jar", without
            // gamelib ".../3rd/jar/x.jar". Elsewhere savePath stays null.
            if (config.savePath == null && dirIndex >= 0) {
                String name = config.gameLib != null ? config.gameLib
                        : path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
                config.savePath = path.substring(0, dirIndex) + "/jar/" + name + ".jar";
            }
            return config;
        } catch (Exception e) {
            Log.d(TAG, "parseLocalConfig " + path + " e:" + e);
            return null;
        }
    }

    /** Writes the cfg file; an existing file is kept unless overwrite is set. */
    public static void generateCfgFile(String path, ComponentConfig config, boolean overwrite) {
        // Nothing is written for a null config, nor over an existing file unless overwrite is set.
        // Errors are logged, not thrown, so callers cannot tell whether the file was written.
        File file = new File(path);
        if (config == null || (file.exists() && !overwrite)) {
            return;
        }
        try {
            // The parent folder is created first, since a storage root may not have its config/
            // folder yet.
            file.getParentFile().mkdirs();
            // The cfg is written in full to path.tmp; the old file is deleted and replaced only
            // after that succeeds, so a failed write leaves it as it was.
            File tmp = new File(path + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "utf-8");
                serializer.startDocument("utf-8", null);
                writeComponent(serializer, config);
                serializer.endDocument();
            } finally {
                out.close();
            }
            file.delete();
            tmp.renameTo(file);
        } catch (Exception e) {
            Log.d(TAG, "generateCfgFile " + path + " e:" + e);
        }
    }

    /**
     * Writes the same attribute names parseComponents reads, so a cfg reads back into the same
     * fields; size and flag are always written, 0 when unset.
     */
    private static void writeComponent(XmlSerializer s, ComponentConfig c) throws Exception {
        s.startTag(null, "component");
        attribute(s, "gameid", c.gameId);
        attribute(s, "gamelib", c.gameLib);
        attribute(s, "gamename", c.gameName);
        attribute(s, "url", c.urlPath);
        attribute(s, "savepath", c.savePath);
        attribute(s, "size", String.valueOf(c.size));
        attribute(s, "version", c.version);
        attribute(s, "level", c.level);
        attribute(s, "type", c.type);
        attribute(s, "force", c.forceUpdate);
        // Booleans are stored as "1" or "0", the values parseComponents compares against.
        attribute(s, "patch", c.patch ? "1" : "0");
        attribute(s, "omd5", c.oldMd5);
        attribute(s, "nmd5", c.newMd5);
        attribute(s, "dmd5", c.diffMd5);
        attribute(s, "md5", c.md5);
        attribute(s, "autodl", c.autoDl ? "1" : "0");
        attribute(s, "flag", String.valueOf(c.flag));
        attribute(s, "title", c.notifyTitle);
        attribute(s, "msg", c.notifyMsg);
        s.endTag(null, "component");
    }

    /**
     * A null field is left out, and parseComponents then reads it back as null.
     */
    private static void attribute(XmlSerializer s, String name, String value) throws Exception {
        if (value != null) {
            s.attribute(null, name, value);
        }
    }

    /** Every &lt;component&gt; element of a cfg file or a server answer. */
    static List<ComponentConfig> parseComponents(InputStream in) throws Exception {
        // Collects every element named component, in any letter case and at any depth, in document
        // order; absent attributes become null, and size and flag become 0 through toLong.
        List<ComponentConfig> list = new ArrayList<ComponentConfig>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG || !parser.getName().equalsIgnoreCase("component")) {
                continue;
            }
            ComponentConfig c = new ComponentConfig(parser.getAttributeValue(null, "gameid"),
                    parser.getAttributeValue(null, "gamelib"), parser.getAttributeValue(null, "gamename"),
                    parser.getAttributeValue(null, "url"), parser.getAttributeValue(null, "savepath"), null,
                    toLong(parser.getAttributeValue(null, "size")), parser.getAttributeValue(null, "version"),
                    parser.getAttributeValue(null, "level"), parser.getAttributeValue(null, "type"),
                    parser.getAttributeValue(null, "force"), "1".equals(parser.getAttributeValue(null, "patch")),
                    parser.getAttributeValue(null, "omd5"), parser.getAttributeValue(null, "nmd5"),
                    parser.getAttributeValue(null, "dmd5"), "1".equals(parser.getAttributeValue(null, "autodl")),
                    (int) toLong(parser.getAttributeValue(null, "flag")), parser.getAttributeValue(null, "title"),
                    parser.getAttributeValue(null, "msg"));
            // md5 is not a constructor argument, so it is filled in afterwards.
            c.md5 = parser.getAttributeValue(null, "md5");
            list.add(c);
        }
        return list;
    }

    /**
     * Any null, blank or non-numeric value yields 0, since the NullPointerException from trim is
     * caught too; " 12 " gives 12.
     */
    private static long toLong(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** True when version a is higher than b (numbers compared as numbers). */
    private static boolean newer(String a, String b) {
        // Unparseable or null versions give false, so in getLocalGameConfigs the entry seen first
        // stays; "10" beats "9" because both are compared as longs.
        try {
            return Long.parseLong(a.trim()) > Long.parseLong(b.trim());
        } catch (Exception e) {
            return false;
        }
    }

    /** The folders the components live in: game_res/3rd/ on the phone and, when mounted, on the sd card. */
    private List<String> getComponentDirs() {
        // The phone folder always comes first, so every scan handles it before the sd card.
        List<String> dirs = new ArrayList<String>();
        String pkg = context.getPackageName();
        dirs.add("/data/data/" + pkg + "/game_res/3rd/");
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dirs.add(Environment.getExternalStorageDirectory().getPath() + "/." + pkg + "/game_res/3rd/");
        }
        return dirs;
    }

    /**
     * The components whose jar is there, by game id: installed ones and those waiting in 3rd/ready/;
     * of two for the same game the higher version wins.
     */
    public Map<String, ComponentConfig> getLocalGameConfigs() {
        // Scan order is phone config/, phone ready/config/, sd config/, sd ready/config/; on equal
        // versions the first one found is kept.
        Map<String, ComponentConfig> map = new HashMap<String, ComponentConfig>();
        for (String dir : getComponentDirs()) {
            // Waiting components count as local too, so a downloaded but not yet conveyed version
            // is reported as present.
            for (String sub : new String[] {"config/", "ready/config/"}) {
                File[] cfgs = new File(dir + sub).listFiles(new ComponentCfgFilter(this));
                if (cfgs == null) {
                    continue;
                }
                for (File cfg : cfgs) {
                    ComponentConfig config = parseLocalConfig(cfg.getPath());
                    // Only cfgs whose jar exists count, so a stale cfg never reports a version.
                    if (config == null || config.gameId == null || !new File(config.savePath).exists()) {
                        continue;
                    }
                    ComponentConfig known = map.get(config.gameId);
                    if (known == null || newer(config.version, known.version)) {
                        map.put(config.gameId, config);
                    }
                }
            }
        }
        return map;
    }

    /**
     * The storage root (ending in "/") that holds size more bytes: the sd card when mounted, else the
     * phone keeping 20 MB free; null when neither does.
     */
    public String getDownloadDir(long size) {
        // The sd card needs only size free bytes; the phone needs size plus 20 MB, e.g. a 5 MB
        // component needs more than 25 MB free there. The phone folder is created so its free
        // space can be read.
        String pkg = context.getPackageName();
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sd = Environment.getExternalStorageDirectory();
            if (GameUtil.getFreeSpace(sd) > size) {
                return sd.getPath() + "/." + pkg + "/";
            }
        }
        File internal = new File("/data/data/" + pkg + "/");
        internal.mkdirs();
        if (GameUtil.getFreeSpace(internal) > size + 20971520L) {
            return internal.getPath() + "/";
        }
        return null;
    }

    /** The storage root (ending in "/") that holds game_res. */
    public String getDefaultDir() {
        // Unlike getDownloadDir, it does not check free space.
        return com.galtenor.kxqp.sdk.GameUtilBuild.getAppRootDir(context);
    }

    /** True while the launcher has this game started (excl_lb_gameInfo runningGameId). */
    public boolean isGameRunning(String gameId) {
        // A null id is never reported running; the value is read from excl_lb_gameInfo on each
        // call.
        return gameId != null && gameId.equals(prefs("excl_lb_gameInfo").getString("runningGameId", null));
    }

    public boolean isPackageOnTop(String packageName) {
        return isPackageOnTop(context, packageName);
    }

    static boolean isPackageOnTop(Context context, String packageName) {
        ComponentName top = GameUtil.topActivity(context);
        // False when GameUtil.topActivity returns null.
        return top != null && top.getPackageName().equals(packageName);
    }

    /** Deletes the component gameLib (cfg and jar, installed and waiting) kept under dir (.../3rd/). */
    public void removeOldVersion(String dir, String gameLib) {
        // Both installed and waiting cfgs are checked; a null gameLib matches none.
        for (String sub : new String[] {"config/", "ready/config/"}) {
            File[] cfgs = new File(dir + sub).listFiles(new ComponentCfgFilter(this));
            if (cfgs == null) {
                continue;
            }
            for (File cfg : cfgs) {
                ComponentConfig config = parseLocalConfig(cfg.getPath());
                if (config != null && gameLib != null && gameLib.equals(config.gameLib)) {
                    // The jar is deleted only when its savePath lies under dir, so a cfg pointing
                    // at another root deletes no file there; the cfg itself is deleted in every
                    // case.
                    if (config.savePath != null && config.savePath.startsWith(dir)) {
                        new File(config.savePath).delete();
                    }
                    cfg.delete();
                    Log.d(TAG, "removed old version " + cfg);
                }
            }
        }
    }

    /** The id this installation reports to the statistics server, made once. */
    public String getUid() {
        // Generated once as a random UUID and committed, so later calls and runs return the same
        // id until the app's data is cleared.
        SharedPreferences sp = prefs("excl_lb_gameInfo");
        String uid = sp.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            sp.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    private String baseUrl() {
        // A spare domain from GameUtil replaces the default when it is non-empty; the scheme is
        // always plain http.
        String spare = GameUtil.getSpareDomain(context);
        return "http://" + (spare != null && spare.length() > 0 ? spare : DEFAULT_DOMAIN);
    }

    /** The body of a 200 answer, null otherwise. */
    private String httpGet(String url, HttpParams params) throws Exception {
        // Without caller params, connect and read timeouts are 30 seconds each; caller params are
        // used as given. Network errors are thrown to the caller.
        if (params == null) {
            params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 30000);
            HttpConnectionParams.setSoTimeout(params, 30000);
        }
        Log.d(TAG, "get " + url);
        HttpResponse response = new DefaultHttpClient(params).execute(new HttpGet(url));
        // Any status other than 200 returns null, which every caller here treats as no answer.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            Log.d(TAG, "getStatusCode=" + response.getStatusLine().getStatusCode());
            return null;
        }
        return EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    /**
     * A null value is sent as an empty parameter.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    /**
     * Asks the server for apk updates (&lt;info tp flag source vcode vsize vmd5 level desc/&gt;).
     * The apk update found is kept for the next launch in excl_lb_updateInfo updateInfoOpen.
     */
    public List<UpdateInfo> queryUpdateInfo(HttpParams params) {
        // Returns what was parsed even on failure; an exception before the editor skips the
        // preference update, so the previously stored apk update stays.
        List<UpdateInfo> list = new ArrayList<UpdateInfo>();
        try {
            GameUtil gu = GameUtil.getIntance();
            String url = baseUrl() + "/chkupdate.php?pkg=" + enc(context.getPackageName())
                    + "&vercode=" + enc(GameUtil.getVersionCode(context))
                    + "&chid=" + gu.getApkMainCh() + "&subchid=" + gu.getApkSubCh()
                    + "&cpmeta=" + enc(gu.getClientChId());
            String body = httpGet(url, params);
            if (body == null) {
                return list;
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(body.getBytes("UTF-8")), "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !parser.getName().equalsIgnoreCase("info")) {
                    continue;
                }
                String type = parser.getAttributeValue(null, "tp");
                String source = parser.getAttributeValue(null, "source");
                String version = parser.getAttributeValue(null, "vcode");
                // Entries without tp, source or vcode are dropped; level stays "0" unless given.
                if (type == null || source == null || version == null) {
                    continue;
                }
                UpdateInfo info = new UpdateInfo(type, "1".equals(parser.getAttributeValue(null, "flag")), source,
                        version, parser.getAttributeValue(null, "vsize"), parser.getAttributeValue(null, "vmd5"));
                String level = parser.getAttributeValue(null, "level");
                if (level != null) {
                    info.level = level;
                }
                info.description = parser.getAttributeValue(null, "desc");
                list.add(info);
            }
            // The key is cleared and then set to the first "apk" entry only, e.g.
            // "type=apk;force=true;url=...;version=12;size=...;md5=..."; with no apk entry it
            // stays removed.
            SharedPreferences.Editor editor = prefs("excl_lb_updateInfo").edit().remove("updateInfoOpen");
            for (UpdateInfo info : list) {
                if (info.type.equals("apk")) {
                    editor.putString("updateInfoOpen", "type=" + info.type + ";force=" + info.forced + ";url="
                            + info.url + ";version=" + info.version + ";size=" + info.size + ";md5=" + info.md5);
                    break;
                }
            }
            editor.commit();
        } catch (Exception e) {
            Log.d(TAG, "queryUpdateInfo e:" + e);
        }
        return list;
    }

    /**
     * The background check: asks for apk updates, then for the components newer than the local
     * ones. Each component offered gets its savePath in the download folder and its updateInfo. The
     * outcome goes to excl_lb_gameInfo queryUpdateResult (2 update, 1 none) and the broadcast
     * com.galtenor.open.action.updateInfo; a component that fits nowhere to excl_lb_downloadError.
     */
    public List<ComponentConfig> queryDownloadList(int cpuType, int queryType) {
        List<ComponentConfig> list = new ArrayList<ComponentConfig>();
        // The apk check runs first; its results are stored, not returned.
        queryUpdateInfo(null);
        try {
            StringBuilder comps = new StringBuilder();
            // comps lists one "gameid:version:md5" per game, joined by commas, e.g.
            // "g1:3:<md5>,g2:7:<md5>", taken from getLocalGameConfigs.
            for (ComponentConfig local : getLocalGameConfigs().values()) {
                if (comps.length() > 0) {
                    comps.append(',');
                }
                comps.append(local.gameId).append(':').append(local.version).append(':')
                        .append(GameUtil.getIntance().computeFileMd5(local.savePath));
            }
            GameUtil gu = GameUtil.getIntance();
            String url = baseUrl() + "/chkcompupdate.php?pkg=" + enc(context.getPackageName())
                    + "&vercode=" + enc(GameUtil.getVersionCode(context)) + "&chid=" + gu.getApkMainCh()
                    + "&cpu=" + cpuType + "&qt=" + queryType + "&uid=" + enc(getUid()) + "&comps=" + enc(comps.toString());
            String body = httpGet(url, null);
            // With no answer or an error the list stays empty, which is reported the same as no
            // update.
            if (body != null) {
                list = parseComponents(new ByteArrayInputStream(body.getBytes("UTF-8")));
            }
        } catch (Exception e) {
            Log.d(TAG, "queryDownloadList e:" + e);
        }
        // The three keys are cleared on each run, so they describe only this run; when several
        // components lack space, the last one's values remain.
        SharedPreferences.Editor spaceError = context.getSharedPreferences("excl_lb_downloadError", Context.MODE_PRIVATE).edit()
                .remove("spaceError").remove("size").remove("forceUpdate");
        for (ComponentConfig c : list) {
            String dir = getDownloadDir(c.size);
            if (dir == null) {
                spaceError.putInt("spaceError", 1).putLong("size", c.size).putString("forceUpdate", c.forceUpdate == null ? "0" : c.forceUpdate);
                // savePath is still set, on the default root, though space is lacking.
                dir = getDefaultDir();
            }
            // Example: root "/x/.p/", gamelib "lib": a patch goes to
            // "/x/.p/game_res/3rd/jar/lib.jar.patch", a full jar to ".../lib.jar.tmp".
            c.savePath = dir + "game_res/3rd/jar/" + c.gameLib + ".jar" + (c.patch ? ".patch" : ".tmp");
            // The md5 given to updateInfo is the dmd5 value, not md5.
            c.updateInfo = new UpdateInfo("component", "1".equals(c.forceUpdate), c.urlPath, c.version,
                    String.valueOf(c.size), c.diffMd5);
            if (c.level != null) {
                c.updateInfo.level = c.level;
            }
        }
        spaceError.commit();
        if (!list.isEmpty()) {
            // Version and level of the first offered component are stored as ints; non-numeric
            // values become 0.
            ComponentConfig first = list.get(0);
            prefs("excl_lb_updateInfo").edit().putInt("version", (int) toLong(first.version))
                    .putInt("level", (int) toLong(first.level)).commit();
        }
        // 2 when the server offered any component, 1 otherwise, failed queries included.
        int result = list.isEmpty() ? 1 : 2;
        prefs("excl_lb_gameInfo").edit().putInt("queryUpdateResult", result).commit();
        Intent intent = new Intent("com.galtenor.open.action.updateInfo");
        // setPackage keeps the broadcast within this app's receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("result", result);
        context.sendBroadcast(intent);
        return list;
    }

    /** Asks the server for the domain to use from now on and keeps it in excl_lb_domain spareDomain. */
    public void querySpareDomain(HttpParams params) {
        try {
            // Only the first domain element counts; an empty or missing name returns without
            // changing the stored domain.
            String url = baseUrl() + "/chkdomain.php?pkg=" + enc(context.getPackageName())
                    + "&chid=" + GameUtil.getIntance().getApkMainCh();
            String body = httpGet(url, params);
            if (body == null) {
                return;
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(body.getBytes("UTF-8")), "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("domain")) {
                    String name = parser.getAttributeValue(null, "name");
                    if (name != null && name.length() > 0) {
                        prefs("excl_lb_domain").edit().putString("spareDomain", name).commit();
                        Log.d(TAG, "spareDomain=" + name);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "querySpareDomain e:" + e);
        }
    }
}
