/*
 * Resume-time launch decision, run as a background thread while holding GameUtil.extractSync, the
 * monitor StartGameThread also holds, so the two run one after the other apart from the extraction
 * wait, which releases it. It waits for extraction and for conveying by another ':download'
 * process of the app, recovers or relocates the component recorded in excl_lb_extractInfo, and
 * refreshes update info. It then posts update message 5 to GameUtil, opens the main activity, or
 * starts the third-party game from the component's savePath. Unless it returns early or throws, it
 * then queues handler messages 26 and 29 and restarts the file-delete observers.
 */
package com.galtenor.open;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class ResumeThread extends Thread {
    final LBMain lbMain;

    ResumeThread(LBMain lBMain) {
        this.lbMain = lBMain;
    }

    @Override
    public final void run() {
        synchronized (GameUtil.extractSync) {
            try {
                // A loop rather than a single wait, so a spurious wake-up, or a notify while
                // extraction is still running, sends it back to sleep; wait releases extractSync
                // so the extracting side can take it and notify.
                while (GameUtil.getIntance().isExtracting()) {
                    GameUtil.extractSync.wait();
                }
                // The conveying flag counts only if another running process of this app has
                // ':download' in its name; then clearConveying is called and mustConvey stays
                // true, otherwise mustConvey becomes false and the wait loop below is skipped.
                boolean mustConvey = this.lbMain.vm.isConveying();
                if (mustConvey) {
                    boolean alive = false;
                    // Same uid but a different pid selects this app's other processes, excluding
                    // the current one.
                    int currentUID = Process.myUid();
                    int currentPID = Process.myPid();
                    List<ActivityManager.RunningAppProcessInfo> runningList = ((ActivityManager) this.lbMain.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
                    int i = 0;
                    while (true) {
                        if (i < runningList.size()) {
                            ActivityManager.RunningAppProcessInfo process = runningList.get(i);
                            if (process.uid == currentUID && process.pid != currentPID) {
                                Log.d("", "alive " + process.processName + ", pid=" + process.pid);
                                if (process.processName.contains(":download")) {
                                    alive = true;
                                    this.lbMain.vm.clearConveying();
                                    break;
                                }
                                i++;
                            } else {
                                i++;
                            }
                        } else {
                            break;
                        }
                    }
                    mustConvey = alive;
                }
                int count = 0;
                boolean conveying = mustConvey;
                // wait for the download process to finish conveying, at most about 30 seconds
                while (conveying) {
                    Log.d("", "onResume conveying...");
                    // The flag is read before each 500 ms sleep and the while test uses it, so the
                    // loop ends one sleep after isConveying turns false; the counter allows 61
                    // sleeps (count 0 to 60), about 30.5 seconds, and an interrupted sleep ends it
                    // at once.
                    conveying = this.lbMain.vm.isConveying();
                    try {
                        Thread.sleep(500);
                        if (count++ < 60) {
                            continue;
                        }
                    } catch (Exception e) {
                    }
                    break;
                }
                // Called unconditionally, even when mustConvey is false or the wait above ran out.
                this.lbMain.vm.conveyGame("20000");
                synchronized (GameUtil.overlaySync) {
                    // An if, not a loop: one notify or spurious wake-up on overlaySync lets the
                    // thread continue, and extractSync stays held during this wait, so
                    // StartGameThread can't enter meanwhile.
                    if (this.lbMain.enableOverlay && GameUtil.getIntance().isAssetsing()) {
                        GameUtil.overlaySync.wait();
                    }
                }
                // MODE_MULTI_PROCESS exists only from Honeycomb on, so older releases use
                // MODE_PRIVATE; in multi-process mode the read sees values committed by the app's
                // other processes.
                SharedPreferences sp = this.lbMain.getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                String extractPath = sp.getString("resExtracted", null);
                String component = sp.getString("components", null);
                // Recovery path for a conveyed component with no recorded extraction: it scans
                // game_res/3rd/config/ in internal storage and, when present, external storage for
                // .cfg files whose savePath file exists, and records the component and extraction
                // info from a match. Any exception, such as listFiles returning null for an
                // unreadable folder, silently ends the scan.
                if (mustConvey && extractPath == null) {
                    Log.d("", "mustConvey");
                    try {
                        List<String> dirs = new ArrayList<>();
                        String pkgName = this.lbMain.getPackageName();
                        dirs.add("/data/data/" + pkgName + "/game_res/3rd/");
                        if (GameUtil.getIntance().hasExternalStorage()) {
                            dirs.add(Environment.getExternalStorageDirectory().getPath() + "/." + pkgName + "/game_res/3rd/");
                        }
                        for (String dir : dirs) {
                            File path = new File(dir + "config/");
                            if (path.exists()) {
                                for (File f : path.listFiles(new CfgFileFilter(this))) {
                                    ComponentConfig detailLocal = VersionManager.parseLocalConfig(f.getPath());
                                    if (detailLocal != null && detailLocal.savePath != null && new File(detailLocal.savePath).exists()) {
                                        sp = this.lbMain.getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                        String key = sp.getString("", null);
                                        // Once a match is committed its gameId becomes the stored
                                        // key, so later configs in this scan are taken only when
                                        // they carry the same gameId.
                                        if (new File(detailLocal.savePath).exists() && (key == null || detailLocal.gameId.equals(key))) {
                                            SharedPreferences.Editor editor = sp.edit();
                                            editor.putString("components", detailLocal.gameLib + ".cfg");
                                            editor.putString("resExtracted", detailLocal.savePath.substring(0, detailLocal.savePath.indexOf("")));
                                            editor.putString("", detailLocal.gameId);
                                            editor.commit();
                                            extractPath = detailLocal.savePath.substring(0, detailLocal.savePath.indexOf(""));
                                            component = detailLocal.gameLib + ".cfg";
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e2) {
                    }
                }
                Log.d("", "onResume mustConvey = " + mustConvey + ", resExtracted = " + extractPath);
                // Without external storage sdFree stays 0, which rules out the move below.
                long sdFree = 0;
                GameUtil gu = GameUtil.getIntance();
                ComponentConfig detailLocal = null;
                String detailLocalPath = null;
                // The config is parsed only when both the extraction path and the component name
                // are known; with either missing detailLocal stays null and the launch below falls
                // back to the main activity.
                if (!(extractPath == null || component == null)) {
                    detailLocalPath = extractPath + "3rd/config/" + component;
                    detailLocal = VersionManager.parseLocalConfig(detailLocalPath);
                }
                if (gu.hasExternalStorage()) {
                    sdFree = GameUtil.getFreeSpace(Environment.getExternalStorageDirectory().toString());
                }
                // Moves the component to external storage only when it sits under /data, external
                // free space is known, and the jar plus 1024 bytes fits: a 10,485,760-byte jar
                // needs more than 10,486,784 bytes free.
                if (extractPath != null && extractPath.startsWith("/data") && sdFree > 0 && detailLocal != null && detailLocal.savePath != null) {
                    File f = new File(detailLocal.savePath);
                    Log.d("", "detail.savePath=" + detailLocal.savePath + " exists=" + f.exists() + " f.len=" + f.length() + " sdFree=" + sdFree);
                    if (f.exists() && 1024 + f.length() < sdFree) {
                        String pkgName = this.lbMain.getPackageName();
                        // Target root is <external storage>/.<package>/game_res/; the config keeps
                        // its file name and the jar keeps the last path segment of savePath.
                        String sdPath = new StringBuffer(Environment.getExternalStorageDirectory().toString()).append(File.separator).append(".").append(pkgName).append(File.separator).append("game_res/").toString();
                        try {
                            String cfg = sdPath + "3rd/config/" + component;
                            String jar = sdPath + "3rd/jar/" + detailLocal.savePath.substring(detailLocal.savePath.lastIndexOf('/') + 1);
                            new File(sdPath + "3rd/config/").mkdirs();
                            new File(sdPath + "3rd/jar/").mkdirs();
                            // Copy first and repoint savePath only after it succeeds, so a failed
                            // copy leaves the original file and config untouched.
                            gu.copyFile(f, new File(jar));
                            detailLocal.savePath = jar;
                            File cf = new File(detailLocalPath);
                            VersionManager.generateCfgFile(cfg, detailLocal, true);
                            // Originals are deleted only when the target path differs, otherwise
                            // the single existing copy would be removed.
                            if (!f.getPath().equals(new File(jar).getPath())) {
                                f.delete();
                            }
                            if (!cf.getPath().equals(new File(cfg).getPath())) {
                                cf.delete();
                            }
                            // resExtracted changes last, so any earlier failure keeps the old
                            // internal path recorded and the move is attempted again on the next
                            // run.
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putString("resExtracted", sdPath);
                            editor.commit();
                        } catch (Exception e3) {
                            e3.printStackTrace();
                        }
                    }
                }
                EnvironmentCheck.check();
                if (this.lbMain.updateInfo != null) {
                    // An apk update whose version equals the installed version code has already
                    // been applied, so the stored updateInfoOpen flag and updateInfo are both
                    // cleared.
                    if (this.lbMain.updateInfo.type.equals("apk") && this.lbMain.updateInfo.version.equals(GameUtil.getVersionCode(this.lbMain.kxqp))) {
                        Log.d("", "already updated");
                        this.lbMain.getSharedPreferences("excl_lb_updateInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("updateInfoOpen").commit();
                        this.lbMain.updateInfo = null;
                    } else {
                        Log.d("", "check update info");
                        // without network a forced update can't be checked: ask for network (message 24)
                        NetworkInfo network = ((ConnectivityManager) this.lbMain.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                        if (this.lbMain.updateInfo.forced && (network == null || !network.isConnected())) {
                            GameUtil.getIntance().sendMessage(Message.obtain(null, 24));
                            // The early return skips the launch, the 26 and 29 messages and the
                            // observer restart; leaving the synchronized block still releases
                            // extractSync.
                            return;
                        }
                        // Three-second connect and read timeouts bound how long resume can block
                        // on the update query.
                        BasicHttpParams mHttpParams = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(mHttpParams, 3000);
                        HttpConnectionParams.setSoTimeout(mHttpParams, 3000);
                        List<UpdateInfo> list = this.lbMain.vm.queryUpdateInfo(mHttpParams);
                        // An empty result clears the pending update; otherwise the first non-null
                        // apk entry whose level isn't "0" replaces updateInfo, and a list with no
                        // such entry clears it.
                        if (list.size() == 0) {
                            Log.d("", "nothing to update");
                            this.lbMain.getSharedPreferences("excl_lb_updateInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("updateInfoOpen").commit();
                            this.lbMain.updateInfo = null;
                        } else {
                            boolean exists = false;
                            for (UpdateInfo info : list) {
                                if (info != null && !info.level.equals("0") && info.type != null && info.type.equals("apk")) {
                                    exists = true;
                                    this.lbMain.updateInfo = info;
                                    break;
                                }
                            }
                            if (!exists) {
                                this.lbMain.updateInfo = null;
                            }
                        }
                    }
                }
                // Entries with level "0" never prompt. Message 5 carries forced in arg1 (1 or 0),
                // the numeric level in arg2, and url, description, type, md5 and version in its
                // bundle.
                if (this.lbMain.updateInfo != null && !this.lbMain.updateInfo.level.equals("0")) {
                    String type = this.lbMain.updateInfo.type;
                    String version = this.lbMain.updateInfo.version;
                    String url = this.lbMain.updateInfo.url;
                    String level = this.lbMain.updateInfo.level;
                    boolean forced = this.lbMain.updateInfo.forced;
                    String description = this.lbMain.updateInfo.description;
                    Log.d("GameJNI", url + forced);
                    Message msg = new Message();
                    msg.what = 5;
                    msg.arg1 = forced ? 1 : 0;
                    // A non-numeric level makes parseInt throw, which the outer catch swallows,
                    // skipping everything after this point; level "2" gives arg2 = 2.
                    msg.arg2 = Integer.parseInt(level);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    bundle.putString("", description);
                    bundle.putString("type", type);
                    bundle.putString("md5", this.lbMain.updateInfo.md5);
                    bundle.putString("version", version);
                    msg.setData(bundle);
                    GameUtil.getIntance().sendMessage(msg);
                } else if (!GameSdk.sdkReady(this.lbMain.kxqp)) {
                    Log.d("", "onResume sdk not exists");
                    this.lbMain.startMainActivity(null);
                } else {
                    SharedPreferences sUpdate = this.lbMain.getSharedPreferences("excl_lb_updateInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    int version = sUpdate.getInt("version", -1);
                    int level = sUpdate.getInt("level", -1);
                    SharedPreferences spCrash = this.lbMain.getSharedPreferences("excl_lb_crash", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                    boolean successCrashTest = spCrash.getBoolean("success", false);
                    int unsupported = spCrash.getInt("unsupported", 0);
                    // The game may start once any crash test has succeeded, or while fewer than
                    // three unsupported marks are recorded: success false with unsupported 2
                    // starts, unsupported 3 does not.
                    boolean start = successCrashTest || unsupported < 3;
                    Log.d("", "crashTest success = " + successCrashTest + "  unsupported = " + unsupported + "" + start);
                    if (detailLocal == null || !start) {
                        Log.d("", "start mainActivity");
                        this.lbMain.startMainActivity(null);
                    } else {
                        Log.d("", "start third party Game");
                        this.lbMain.startGame(detailLocal.savePath);
                    }
                }
                // Reached after all three branches, including the update prompt; removeMessages
                // before each post keeps repeated resumes from stacking copies, with 26 sent at
                // once and 29 after 10 seconds.
                this.lbMain.handler.removeMessages(26);
                Message msg2 = this.lbMain.handler.obtainMessage(26);
                this.lbMain.handler.sendMessageDelayed(msg2, 0);
                this.lbMain.getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean("queryUpdating", true).commit();
                this.lbMain.handler.removeMessages(29);
                Message msg3 = this.lbMain.handler.obtainMessage(29);
                this.lbMain.handler.sendMessageDelayed(msg3, 10000);
                // The observers are static, so each is built once per process and only restarted
                // on later resumes; the jar observer keeps the gameLib and gameId of the component
                // present when it was built.
                if (LBMain.resDirObserver == null) {
                    LBMain.resDirObserver = new FileDeleteObserver(VersionManager.getInstance().getDefaultDir(), "game_res", 2, "20000");
                }
                LBMain.resDirObserver.stopWatching();
                LBMain.resDirObserver.startWatching();
                if (detailLocal != null) {
                    if (LBMain.componentJarObserver == null) {
                        LBMain.componentJarObserver = new FileDeleteObserver(VersionManager.getInstance().getDefaultDir() + "game_res/3rd/jar/", detailLocal.gameLib + ".jar", 1, detailLocal.gameId);
                    }
                    LBMain.componentJarObserver.stopWatching();
                    LBMain.componentJarObserver.startWatching();
                }
            } catch (Exception e4) {
                // Any exception ends the run with only a stack trace, skipping every step after
                // the one that failed.
                e4.printStackTrace();
            }
        }
    }
}
