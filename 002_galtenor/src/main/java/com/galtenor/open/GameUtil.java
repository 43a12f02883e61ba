package com.galtenor.open;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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

    private static GameUtil instance = null;

    Context mContext = null;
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

    public static String getVersionCode(Context context) {
        return String.valueOf(GameUtilBuild.getVersionCode(context));
    }

    public static String getSpareDomain(Context context) {
        return GameUtilBuild.getSpareDomain(context);
    }

    /** The class name of the activity on top of the task stack, or "" when none is known. */
    public static String getTopActivity(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && tasks.size() > 0 && tasks.get(0).topActivity != null) {
                return tasks.get(0).topActivity.getClassName();
            }
        } catch (Exception e) {
            Log.d(TAG, "getTopActivity e:" + e);
        }
        return "";
    }

    /** True while an activity of this app is on top. */
    public static boolean isForwardground(Context context) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            if (tasks != null && tasks.size() > 0) {
                ComponentName top = tasks.get(0).topActivity;
                return top != null && top.getPackageName().equals(context.getPackageName());
            }
        } catch (Exception e) {
            Log.d(TAG, "isForwardground e:" + e);
        }
        return false;
    }

    /** Adds a file, or a folder with its content, to the zip under the given base path. */
    static void zipFile(File file, ZipOutputStream out, String base) throws IOException {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File f : files) {
                zipFile(f, out, base + file.getName() + "/");
            }
            return;
        }
        out.putNextEntry(new ZipEntry(base + file.getName()));
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.flush();
        out.closeEntry();
    }

    public boolean hasExternalStorage() {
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
        return mContext.getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < 11 ? 0 : 4)
                .getString("chId", null);
    }

    public void saveChId() {
        mContext.getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < 11 ? 0 : 4).edit()
                .putString("chId", getApkMainCh() + "" + getApkSubCh()).commit();
    }

    public String computeFileMd5(String path) {
        return GameUtilBuild.getIntance().computeFileMd5(path);
    }

    public void copyFile(File from, File to) throws IOException {
        GameUtilBuild.getIntance().copyFile(from, to);
    }

    public String getClientChId() {
        if (GameUtilBuild.getIntance().getContext() == null) {
            GameUtilBuild.getIntance().setContext(mContext);
        }
        return GameUtilBuild.getIntance().getClientChId();
    }

    /** The pid of another process of this app that still runs the game, 0 when none does. */
    public int remoteRunningPid() {
        // SKELETON
        return 0;
    }

    public void enableReceivers(Context context) {
        // SKELETON
    }

    public void killThirdProcesses() {
        // SKELETON
    }

    public void killAllProcesses() {
        // SKELETON
    }

    public void killGameProcesses(Context context) {
        // SKELETON
    }

    public void handleProviders(boolean enable) {
        // SKELETON
    }

    /** The start parameters for a component apk. */
    public Bundle getParam(String apkPath) {
        Bundle bundle = new Bundle();
        bundle.putString("extra.apk.path", apkPath);
        return bundle;
    }

    public PackageInfo getPackageInfo(String apkPath) {
        return mContext.getPackageManager().getPackageArchiveInfo(apkPath, 0);
    }

    public int getVerCodeFromApk(String apkPath) {
        PackageInfo info = getPackageInfo(apkPath);
        return info == null ? 0 : info.versionCode;
    }

    public void copyMetaInfo(String fromApk, String toApk) {
        // SKELETON
    }

    /** True when the active network is a mobile data connection. */
    public boolean dataConnection() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public void saveShellVersionToFile(String version) {
        // SKELETON
    }
}
