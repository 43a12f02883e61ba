/*
 * Stand-in for the app-virtualisation platform, a separate host program (shipped as
 * kxqpplatform.jar / main.jar) that is not rebuilt here. It replaces com.galtenor.kxqp.PlatSdk,
 * which GameSdk finds on the app's class path and drives by reflection: getInstance() and
 * sdkAction(int, Object[]). Each PLAT_ACTION_* is answered with the type GameSdk reads, computed
 * from the arguments and from what was started or asked for download; no app is really run.
 * Like the platform, a start records the running game (excl_lb_gameInfo currentGamePath) that
 * CrashHandler reports, and logs it. The last action and its arguments are kept so a run can read
 * what the platform got.
 */
package com.galtenor.kxqp;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

public class PlatSdk {

    private static PlatSdk instance;

    public int lastAction = -1;
    public Object[] lastArgs;

    private Context context;
    private String gameUrl = "";
    private final Map<String, Map<String, Object>> started = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> downloads = new LinkedHashMap<>();
    private final Set<String> cached = new HashSet<>();
    private final Set<String> encrypted = new HashSet<>();
    private final List<Integer> backups = new ArrayList<>();

    public static PlatSdk getInstance() {
        if (instance == null) {
            instance = new PlatSdk();
        }
        return instance;
    }

    public Object sdkAction(int action, Object[] args) {
        lastAction = action;
        lastArgs = args;
        String arg = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : null;
        switch (action) {
            case 0: // init
                context = (Context) args[0];
                return null;
            case 1: // exit
                context = null;
                return null;
            case 2: // start app
                if (!isApk(arg)) return false;
                started.put(arg, details(new File(arg).getName().replaceAll("\\.apk$", ""), arg, 1));
                context.getSharedPreferences("excl_lb_gameInfo", Context.MODE_MULTI_PROCESS).edit()
                        .putString("currentGamePath", arg).commit();
                Log.i("PlatSdk", "started " + arg);
                return true;
            case 3: // make app cache
                if (!isApk(arg)) return false;
                cached.add(arg);
                return true;
            case 8: // vm runnable
                return isApk(arg);
            case 10:
                return new LinkedHashMap<>(started);
            case 11:
                return new LinkedHashMap<>(downloads);
            case 12:
                Map<String, Map<String, Object>> all = new LinkedHashMap<>(downloads);
                all.putAll(started);
                return all;
            case 13: // download app
                if (arg == null || arg.length() == 0 || downloads.containsKey(arg)) return false;
                downloads.put(arg, details(arg, null, 1));
                return true;
            case 14: // stop download
                if (downloads.containsKey(arg)) downloads.get(arg).put("downloadStatus", 2);
                return null;
            case 15: // icon
                if (!downloads.containsKey(arg)) return false;
                downloads.get(arg).put("icon", gameUrl + arg + ".png");
                return true;
            case 16: // remove app
                downloads.remove(arg);
                return null;
            case 17:
                gameUrl = arg;
                return null;
            case 21:
                return encrypted.contains(arg);
            case 22:
                encrypted.add(arg);
                return null;
            case 23:
                encrypted.remove(arg);
                return null;
            case 26: // backup
                backups.add((Integer) args[1]);
                return null;
            case 27:
                return new ArrayList<>(backups);
            case 29: // stop app
                started.remove(arg);
                return null;
            case 33: // allow prestart
                return !cached.isEmpty();
            case 35: // support test
                return context != null;
            case 36: // app check
                return isApk(arg) ? 1 : 0;
            default:
                return null;
        }
    }

    private static boolean isApk(String path) {
        try (ZipFile zip = new ZipFile(path)) {
            return zip.getEntry("AndroidManifest.xml") != null;
        } catch (Exception e) {
            return false;
        }
    }

    private Map<String, Object> details(String id, String path, int status) {
        Map<String, Object> d = new HashMap<>();
        d.put("type", path != null ? 1 : 0);
        d.put("gameId", id);
        d.put("gameLib", path != null ? new File(path).getName() : id);
        d.put("gameName", id);
        d.put("url", gameUrl + id);
        d.put("gameType", 0);
        d.put("nettype", 0);
        d.put("savePath", path);
        d.put("size", path != null ? new File(path).length() : 0L);
        d.put("version", "0");
        d.put("level", "0");
        d.put("forceUpdate", "0");
        d.put("cid", -1);
        d.put("downloadType", 0);
        d.put("patch", false);
        d.put("autodl", false);
        d.put("flag", 0);
        d.put("downloadStatus", status);
        d.put("downloadProress", 0);
        d.put("sortId", started.size() + downloads.size());
        d.put("gameTime", 0);
        return d;
    }
}
