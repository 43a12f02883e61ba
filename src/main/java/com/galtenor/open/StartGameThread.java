/*
 * Direct launch path: while holding GameUtil.extractSync it calls conveyGame, reads the extraction
 * path and component name from excl_lb_extractInfo, moves the component jar from internal to
 * external storage when there is room, waits for asset overlay work, and then starts either the
 * third-party game or the main activity. Unlike ResumeThread it has no conveying wait, update
 * check or crash-test gate, and it starts no file observers.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

final class StartGameThread extends Thread {
    final LBMain lbMain;
    final VersionManager vm;

    StartGameThread(LBMain lBMain, VersionManager versionManager) {
        this.lbMain = lBMain;
        this.vm = versionManager;
    }

    @Override
    public final void run() {
        synchronized (GameUtil.extractSync) {
            ComponentConfig detail = null;
            try {
                this.vm.conveyGame("");
                SharedPreferences sp = this.lbMain.getSharedPreferences("excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                String extractPath = sp.getString("resExtracted", null);
                String component = sp.getString("components", null);
                long sdFree = 0;
                GameUtil gu = GameUtil.getIntance();
                String detailPath = null;
                // Both preference values are needed to locate the config; if either is missing
                // detail stays null and the main activity opens.
                if (!(extractPath == null || component == null)) {
                    detailPath = extractPath + "3rd/config/" + component;
                    detail = VersionManager.parseLocalConfig(detailPath);
                }
                if (gu.hasExternalStorage()) {
                    sdFree = GameUtil.getFreeSpace(Environment.getExternalStorageDirectory().toString());
                }
                // Moves only when the jar sits under /data, external free space is known, and the
                // jar plus 1024 bytes fits, the same rule ResumeThread applies.
                if (extractPath != null && extractPath.startsWith("/data") && sdFree > 0 && detail != null && detail.savePath != null) {
                    File f = new File(detail.savePath);
                    Log.d("", "detail.savePath=" + detail.savePath + " exists=" + f.exists() + " f.len=" + f.length() + " sdFree=" + sdFree);
                    if (f.exists() && 1024 + f.length() < sdFree) {
                        String pkgName = this.lbMain.getPackageName();
                        String path = new StringBuffer(Environment.getExternalStorageDirectory().toString()).append(File.separator).append(".").append(pkgName).append(File.separator).append("game_res/").toString();
                        try {
                            String cfg = path + "3rd/config/" + component;
                            String jar = path + "3rd/jar/" + detail.savePath.substring(detail.savePath.lastIndexOf('/') + 1);
                            new File(path + "3rd/jar/").mkdirs();
                            // savePath is repointed only after the copy succeeds, and originals
                            // are deleted only when their path differs from the target, so a
                            // failure or a same-path case never loses the only copy.
                            gu.copyFile(f, new File(jar));
                            detail.savePath = jar;
                            VersionManager.generateCfgFile(cfg, detail, true);
                            if (!f.getPath().equals(new File(jar).getPath())) {
                                f.delete();
                            }
                            if (!new File(detailPath).getPath().equals(new File(cfg).getPath())) {
                                new File(detailPath).delete();
                            }
                            // resExtracted is written last, so any earlier failure keeps the
                            // internal path and the move is tried again on the next launch.
                            sp.edit().putString("resExtracted", path).commit();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
                EnvironmentCheck.check();
                synchronized (GameUtil.overlaySync) {
                    // Here the overlay wait comes after the move; a single notify on overlaySync
                    // ends it, and extractSync stays held throughout.
                    if (this.lbMain.enableOverlay && gu.isAssetsing()) {
                        GameUtil.overlaySync.wait();
                    }
                }
                sp = this.lbMain.getSharedPreferences("excl_lb_updateInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                int version = sp.getInt("version", -1);
                int level = sp.getInt("level", -1);
                if (detail == null) {
                    Log.d("", "start mainActivity");
                    this.lbMain.startMainActivity(null);
                    // The return still leaves the synchronized block, releasing extractSync.
                    return;
                }
                Log.d("", "start third party Game");
                this.lbMain.startGame(detail.savePath);
            } catch (Exception e3) {
                // Exceptions only print a stack trace, so a failure before startGame leaves
                // nothing launched.
                e3.printStackTrace();
            }
        }
    }
}
