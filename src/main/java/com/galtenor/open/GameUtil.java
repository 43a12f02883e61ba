/*
 * Collects the launcher's helpers in a lazily created singleton: control of this app's own
 * processes, enabling of its components, network and storage queries, zip writing and shell
 * version bookkeeping. Most instance methods read the Context given to setContext, so setContext
 * has to run before them. It also hands the same context to GameUtilBuild, to which many helpers
 * here simply delegate. Process helpers find this app's other processes by matching uid and
 * skipping the current pid. They recognise the component game's processes by the
 * ":platform.gameplugin" name prefix after the package name.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameUtilBuild;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The launcher's helpers. What GameUtilBuild already holds is handed on to it.
 */
public class GameUtil {

    private static final String TAG = "GameUtil";

    static final Object extractSync = new Object();
    static final Object overlaySync = new Object();
    /** asset prefixes the overlay never packs */
    static final String[] reserve = {"assets/extract/", "assets/bin/"};
    /** asset names the overlay packs */
    static final Map<String, String> mOverlayAssetsMap = new HashMap<String, String>();

    /**
     * Created on the first getIntance call. The method is synchronized, so concurrent first calls
     * still share one instance.
     */
    private static GameUtil instance = null;

    /**
     * Null until setContext runs. Methods such as saveChId, remoteRunningPid, handleProviders and
     * dataConnection dereference it, and EnvironmentCheck reads it directly.
     */
    Context mContext = null;
    /**
     * Set through setHandler. While it is null, sendMessage silently drops messages.
     */
    private Handler handler = null;
    boolean firstStart = false;
    boolean extracting = false;
    boolean assetsing = false;

    public static synchronized GameUtil getIntance() {
        if (instance == null) {
            instance = new GameUtil();
        }
        return instance;
    }

    private GameUtil() {
    }

    /**
     * The context passes to GameUtilBuild as well, so both singletons then work with the same
     * context.
     */
    public void setContext(Context context) {
        mContext = context;
        GameUtilBuild.getIntance().setContext(context);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** Hands a message to the launcher's handler, if a launcher runs. */
    public void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    public void setFirstStart(boolean first) {
        firstStart = first;
    }

    public boolean isExtracting() {
        return extracting;
    }

    public boolean isAssetsing() {
        return assetsing;
    }

    public void setAssetsing(boolean value) {
        assetsing = value;
    }

    public static long getFreeSpace(String path) {
        return GameUtilBuild.getFreeSpace(path);
    }

    public static long getFreeSpace(File path) {
        return GameUtilBuild.getFreeSpace(path);
    }

    public static String getVersionName(Context context) {
        return GameUtilBuild.getVersionName(context);
    }

    /**
     * GameUtilBuild's numeric version code is turned into its decimal string.
     */
    public static String getVersionCode(Context context) {
        return String.valueOf(GameUtilBuild.getVersionCode(context));
    }

    public static String getSpareDomain(Context context) {
        return GameUtilBuild.getSpareDomain(context);
    }

    /** The activity on top of the task stack, null when none is known. */
    static ComponentName topActivity(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for the single most recent task. Any exception, or an empty list, leads to
            // null.
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && tasks.size() > 0) {
                return tasks.get(0).topActivity;
            }
        } catch (Exception e) {
            Log.d(TAG, "topActivity e:" + e);
        }
        return null;
    }

    /** The class name of the activity on top of the task stack, or "" when none is known. */
    public static String getTopActivity(Context context) {
        ComponentName top = topActivity(context);
        return top == null ? "" : top.getClassName();
    }

    /** True while an activity of this app is on top. */
    public static boolean isForwardground(Context context) {
        return VersionManager.isPackageOnTop(context, context.getPackageName());
    }

    /** Adds a file, or a folder with its content, to the zip under the given base path. */
    static void zipFile(File file, ZipOutputStream out, String base) throws IOException {
        // A folder recurses with the base extended by its own name and "/". A file b in folder a
        // under base "" therefore becomes the entry "a/b".
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                zipFile(f, out, base + file.getName() + "/");
            }
            return;
        }
        writeEntry(out, base + file.getName(), new BufferedInputStream(new FileInputStream(file)));
    }

    public boolean hasExternalStorage() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public int getApkMainCh() {
        return GameUtilBuild.getApkMainCh(mContext);
    }

    public int getApkSubCh() {
        return GameUtilBuild.getApkSubCh(mContext);
    }

    /** The channel id saved at the last extraction, null before the first one. */
    public String getSavedChId() {
        // From Honeycomb on, MODE_MULTI_PROCESS makes the value read here reflect writes made by
        // the app's other processes.
        return mContext.getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS)
                .getString("chId", null);
    }

    public void saveChId() {
        mContext.getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit()
                .putString("chId", getApkMainCh() + "" + getApkSubCh()).commit();
    }

    public String computeFileMd5(String path) {
        return GameUtilBuild.getIntance().computeFileMd5(path);
    }

    public void copyFile(File from, File to) throws IOException {
        GameUtilBuild.getIntance().copyFile(from, to);
    }

    public String getClientChId() {
        return GameUtilBuild.getIntance().getClientChId();
    }

    /** The pid of another process of this app that still runs the game, 0 when none does. */
    public int remoteRunningPid() {
        // Returns the pid of the first process that matches, in the order the ActivityManager
        // lists them.
        List<ActivityManager.RunningAppProcessInfo> list = otherProcesses(mContext);
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.processName.startsWith(mContext.getPackageName() + ":platform.gameplugin")) {
                return info.pid;
            }
        }
        return 0;
    }

    /** The running processes of this app but this one. */
    private static List<ActivityManager.RunningAppProcessInfo> otherProcesses(Context context) {
        List<ActivityManager.RunningAppProcessInfo> others = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            if (list != null) {
                for (ActivityManager.RunningAppProcessInfo info : list) {
                    // Keeps only processes of the same uid, drops the current process, and skips
                    // entries with no name so later startsWith calls can't fail.
                    if (info.uid == Process.myUid() && info.pid != Process.myPid() && info.processName != null) {
                        others.add(info);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "otherProcesses e:" + e);
        }
        return others;
    }

    /** Kills the other processes of this app: the main one if main, the game's if third. */
    private static void killProcesses(Context context, boolean main, boolean third) {
        String pkg = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo info : otherProcesses(context)) {
            // The main process is the one named exactly after the package. Component game
            // processes carry the ":platform.gameplugin" prefix after it.
            if ((main && info.processName.equals(pkg))
                    || (third && info.processName.startsWith(pkg + ":platform.gameplugin"))) {
                Log.d(TAG, "kill " + info.processName + " pid=" + info.pid);
                Process.killProcess(info.pid);
            }
        }
    }

    /** Turns every receiver of this app on again. */
    public void enableReceivers(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS);
            if (info.receivers != null) {
                for (ActivityInfo receiver : info.receivers) {
                    ComponentName name = new ComponentName(context.getPackageName(), receiver.name);
                    // Only receivers that are not already enabled are changed. DONT_KILL_APP keeps
                    // this app running while the setting changes.
                    if (pm.getComponentEnabledSetting(name) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "enableReceivers e:" + e);
        }
    }

    /** Kills the processes the component game runs in. */
    public void killThirdProcesses() {
        killProcesses(mContext, false, true);
    }

    /** Kills every process of this app, this one last. */
    public void killAllProcesses() {
        // The other processes are killed first; this process goes last because killing it ends the
        // loop.
        for (ActivityManager.RunningAppProcessInfo info : otherProcesses(mContext)) {
            Process.killProcess(info.pid);
        }
        Process.killProcess(Process.myPid());
    }

    /** Kills the other processes that run the game: the main process and the component's. */
    public void killGameProcesses(Context context) {
        killProcesses(context, true, true);
    }

    /** Turns the content providers of this app on or off. */
    public void handleProviders(boolean enable) {
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo info = pm.getPackageInfo(mContext.getPackageName(),
                    PackageManager.GET_PROVIDERS | PackageManager.GET_DISABLED_COMPONENTS);
            if (info.providers != null) {
                for (ProviderInfo provider : info.providers) {
                    // Every provider is set to the requested state, whatever its current state is.
                    pm.setComponentEnabledSetting(new ComponentName(mContext.getPackageName(), provider.name),
                            enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "handleProviders e:" + e);
        }
    }

    /** The start parameters for a component apk. */
    public Bundle getParam(String apkPath) {
        Bundle bundle = new Bundle();
        bundle.putString("extra.apk.path", apkPath);
        return bundle;
    }

    public PackageInfo getPackageInfo(String apkPath) {
        // getPackageArchiveInfo returns null for a file it can't parse, and getVerCodeFromApk then
        // reports version 0.
        return mContext.getPackageManager().getPackageArchiveInfo(apkPath, 0);
    }

    public int getVerCodeFromApk(String apkPath) {
        PackageInfo info = getPackageInfo(apkPath);
        return info == null ? 0 : info.versionCode;
    }

    /** Gives a component jar without META-INF the META-INF entries (signature) of the apk. */
    public void copyMetaInfo(String fromApk, String toApk) {
        try {
            ZipFile from = new ZipFile(fromApk);
            ZipFile to = new ZipFile(toApk);
            List<ZipEntry> meta = new ArrayList<ZipEntry>();
            for (Enumeration<? extends ZipEntry> e = from.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                // Collects only the file entries under META-INF/ of the source apk; directory
                // entries are skipped.
                if (entry.getName().startsWith("META-INF/") && !entry.isDirectory()) {
                    meta.add(entry);
                }
            }
            boolean signed = false;
            for (Enumeration<? extends ZipEntry> e = to.entries(); e.hasMoreElements();) {
                // The target counts as already signed if any entry name starts with META-INF/,
                // directory entries included. In that case, or when the source has no META-INF
                // files, nothing is rewritten.
                signed |= e.nextElement().getName().startsWith("META-INF/");
            }
            if (signed || meta.isEmpty()) {
                from.close();
                to.close();
                return;
            }
            File tmp = new File(toApk + ".meta");
            // The new zip goes to a temporary ".meta" file beside the target. Every target entry
            // is written again under its own name, then the collected META-INF entries are
            // appended.
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            for (Enumeration<? extends ZipEntry> e = to.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                writeEntry(out, entry.getName(), to.getInputStream(entry));
            }
            for (ZipEntry entry : meta) {
                writeEntry(out, entry.getName(), from.getInputStream(entry));
            }
            out.close();
            from.close();
            to.close();
            // The old file is deleted before the rename, so the temporary file takes over the
            // target's name.
            new File(toApk).delete();
            tmp.renameTo(new File(toApk));
        } catch (Exception e) {
            Log.d(TAG, "copyMetaInfo e:" + e);
        }
    }

    /** Adds the entry name to the zip with what in holds, then closes in. */
    private static void writeEntry(ZipOutputStream out, String name, InputStream in) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        // Copies in 8 KB chunks until end of stream and closes the input before closing the entry.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.closeEntry();
    }

    /** True when the active network is a mobile data connection. */
    public boolean dataConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Returns false when no network is active, when it is not connected, or when it is any
        // type but mobile, such as Wi-Fi.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Keeps the version of the shell just unpacked into .platformcache. */
    public void saveShellVersionToFile(String version) {
        // A null or blank version writes nothing. Otherwise the trimmed text replaces the file's
        // content, in the .platformcache directory that DownloadTask fills.
        if (version == null || version.trim().length() == 0) {
            return;
        }
        try {
            File file = new File("/data/data/" + mContext.getPackageName() + "/.platformcache/shellVersion");
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            out.write(version.trim().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            Log.d(TAG, "saveShellVersionToFile e:" + e);
        }
    }
}
