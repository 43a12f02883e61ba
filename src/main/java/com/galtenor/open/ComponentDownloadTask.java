/*
 * Runs one component download on a worker thread. It fetches the file with up to five attempts and
 * checks its MD5. In patch mode it rebuilds the full jar from an original file whose MD5 equals
 * oldMd5 plus the downloaded patch. The result is renamed into place, or staged under 3rd/ready/
 * while the game is running, its config is moved from downloading/ to config/, and the version,
 * extract and update preferences are refreshed. State shared through DownloadComponentService
 * statics (downloadMap, downloadingIds, canceled, notification flags) is cleaned up in a finally
 * block that releases the busy mark, the map entry and the foreground state.
 */
package com.galtenor.open;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.notification.NotificationBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runnable holding every argument of one download request; run() is the only entry point and reads
 * these fields without changing them.
 */
final class ComponentDownloadTask implements Runnable //下载并安装游戏组件
{
		private static final String LOG_TAG = "DownloadComponentService";

		final String sourcePath;
		final String downloadUrl;
		final String libName;
		final Intent intent;
		final String gameId;
		final String version;
		final String level;
		final boolean autoDl;
		final boolean patchMode;
		final boolean waitForNetwork;
		final String newMd5;
		final String expectedMd5;
		final String oldMd5;
		/**
		 * A negative value is shown as 0 in the first progress notification.
		 */
		final int initialProgress;
		/**
		 * Only bit 0x4000 is read, to force the completion notification even when notificationType
		 * is negative.
		 */
		final int flags;
		final String customTitle;
		final String customStatus;
		final GameUtil gameUtil;
		final DownloadComponentService service;
		final VersionManager versionManager;
		/**
		 * Only stores its arguments; note that fileName becomes libName, path becomes sourcePath
		 * and wait becomes waitForNetwork.
		 */
		ComponentDownloadTask(DownloadComponentService service, String path, String fileName, String gid, VersionManager versionManager, int progress, Intent intent, boolean wait, String url, String version, String level, boolean autoDl, boolean patch, String nmd5, String emd5, GameUtil gameUtil, String omd5, int flags, String customTitle, String customStatus)
		{
			this.service = service;
			this.sourcePath = path;
			this.libName = fileName;
			this.gameId = gid;
			this.versionManager = versionManager;
			this.initialProgress = progress;
			this.intent = intent;
			this.waitForNetwork = wait;
			this.downloadUrl = url;
			this.version = version;
			this.level = level;
			this.autoDl = autoDl;
			this.patchMode = patch; //true表示下载的是补丁
			this.newMd5 = nmd5;  //新的md5
			this.expectedMd5 = emd5; //下载文件的md5
			this.gameUtil = gameUtil;
			this.oldMd5 = omd5; //旧的md5
			this.flags = flags;
			this.customTitle = customTitle;
			this.customStatus = customStatus;
		}

		@Override
		public void run()
		{
			try {
				// Paired with releaseBusy(this) in the finally block, so the mark is dropped on
				// every exit path, including early returns.
				service.callback.markBusy(this);
				DownloadComponentService.inForeground = true;
				// Derives the in-progress config path from the directory above "jar/", e.g.
				// ".../game_res/3rd/jar/foo.jar" gives ".../game_res/3rd/downloading/foo.cfg"; if
				// "jar/" is absent the exception reaches the outer catch and is reported as a
				// download error.
				String cfgPath = sourcePath.substring(0, sourcePath.indexOf("jar/"))
						+ "downloading/" + libName + ".cfg";
				File f = new File(cfgPath);
				if (!f.exists()) {
					Log.d(LOG_TAG, "generate missing config");
					// Rebuilds the config from the ComponentConfig registered in downloadMap for
					// this gameId, so later steps can rely on the file existing.
					versionManager.generateCfgFile(cfgPath, (ComponentConfig) DownloadComponentService.downloadMap.get(gameId), true);
				}
				if (DownloadComponentService.notificationType >= 0) {	//显示通知
					// Progress is clamped to 0 so a negative initialProgress still gives a valid
					// first notification.
					service.showNotification(initialProgress < 0 ? 0 : initialProgress, DownloadComponentService.notificationType, intent);
				}
				Exception e = null;
				int i = 0;
				// Trace of the counter: each pass increments i before the body, so passes run with
				// i = 1..5. Success breaks with i ≤ 5. Five failed passes leave i = 6 when the
				// loop test fails. Setting i = 6 for the mobile-network case also ends up above 5,
				// so both cases fall into the failure branch below.
				while (i++ < 5) {
					try {
						Log.e(LOG_TAG, "try download " + libName + " (" + i + ")");
						// With waitForNetwork set, a mobile connection stops retries without
						// downloading and counts as a failure.
						if (waitForNetwork && service.isMobileConnected()) {
							//结束重试，按下载失败处理
							i = 6;
						} else {
							// In patch mode the file is checked against newMd5 here; the MD5 of
							// the downloaded file itself is checked separately below against
							// expectedMd5.
							service.downloadFile(downloadUrl, sourcePath, gameId, version, level, autoDl, libName, patchMode ? newMd5 : expectedMd5, DownloadComponentService.notificationType, intent);
						}
					} catch (Exception ex) {
						e = ex;
						ex.printStackTrace();
						// A failure while canceled stops retrying and falls through to break with
						// i ≤ 5, so the cancel branch below handles it instead of the failure
						// branch.
						if (!DownloadComponentService.canceled) {
							continue;
						}
					}
					break;
				}
				if (i > 5) { //大于5次
					// The mobile-network exit leaves e null, so a plain Exception is created for
					// the throw; the outer catch then publishes the generic download error.
					if (e == null) {
						e = new Exception();
					}
					service.saveDownloadStatus(DownloadComponentService.networkType);
					throw e;
				}
				if (DownloadComponentService.canceled) {
					// Synchronized because downloadMap is shared with other tasks; foreground is
					// stopped here only once no download remains.
					synchronized (DownloadComponentService.downloadMap) {
						DownloadComponentService.downloadMap.remove(gameId);
						if (DownloadComponentService.downloadMap.size() == 0) {
							DownloadComponentService.stopForegroundCompat();
						}
					}
					Log.d(LOG_TAG, "mCancelled  " + gameId);
					DownloadComponentService.onDownloadCancelled();
					return;
				}

				String pathDir = sourcePath.substring(0, sourcePath.lastIndexOf("/"));

				String packageName = service.context.getPackageName();
				String targetPath = sourcePath;
				String apk = null;
				// Progress steps in this method are 95 before verification, 99 before patching and
				// 100 on completion.
				service.publishProgress(gameId, 95, version, level, libName, DownloadComponentService.notificationType, intent);
				//将已经下载的文件计算md5
				String realMd5 = GameUtil.getIntance().computeFileMd5(sourcePath);
				// Verification is skipped when expectedMd5 is null; a mismatch deletes both the
				// download and its config so the next attempt starts fresh.
				if (expectedMd5 != null && (realMd5 == null || !expectedMd5.equals(realMd5))) { //下载的文件计算的md5与预期的不一致
					Log.d(LOG_TAG, "downloaded file md5 mismatch: real=" + realMd5 + " expected=" + expectedMd5);
					new File(sourcePath).delete();
					new File(cfgPath).delete();
					int MD5MisMatchID = service.context.getResources().getIdentifier("lebian_MD5_mismatch", "string", packageName);
					service.publishError(gameId, service.context.getResources().getString(MD5MisMatchID));
					return;
				}

				if (patchMode) { //补丁模式：用原始文件和补丁生成新文件
					// Candidate directories for the existing jar: internal storage first, then
					// external storage when present.
					List<String> list = new ArrayList<String>();
					String gameResPath = "/data/data/" + service.context.getPackageName() + "/game_res/3rd/jar/";
					list.add(gameResPath);
					if (gameUtil.hasExternalStorage()) {
						String sd = Environment.getExternalStorageDirectory().toString()
								+ "/." + service.context.getPackageName() + "/game_res/3rd/jar/";
						list.add(sd);
					}
					String match = null;
					// Only the first candidate that exists is examined; the break runs whether its
					// MD5 equals oldMd5, newMd5 or neither.
					for (String str : list) { //只判断第一个存在的原有文件的md5
						String candidate = str + libName + ".jar";
						if (!new File(candidate).exists()) continue;

						String apkMd5 = gameUtil.computeFileMd5(candidate);
						Log.d(LOG_TAG, "apk=" + candidate + ", apkMd5=" + apkMd5 + ", omd5=" + oldMd5 + ", nmd5=" + newMd5);
						// MD5 equal to oldMd5 makes this file the patch base; equal to newMd5
						// means the update is already installed.
						if (apkMd5 != null && apkMd5.equals(oldMd5)) {
							apk = candidate;
						} else if (apkMd5 != null && apkMd5.equals(newMd5)) {
							match = candidate;
						}
						break;
					}
					if (match != null) {
						Log.d(LOG_TAG, "already downloaded"); //如果已经匹配到了
						// The patch is no longer needed; the config is moved to config/ unless one
						// is already there, in which case the downloading copy is deleted.
						new File(sourcePath).delete();
						String targetCfgPath = cfgPath.replace("/downloading/", "/config/");
						if (new File(targetCfgPath).exists()) { //如果对应的配置文件存在则删除下载对应的配置文件
							new File(cfgPath).delete();
						} else {
							new File(targetCfgPath).getParentFile().mkdirs();
							new File(cfgPath).renameTo(new File(targetCfgPath));
						}

						// Records the installed file's versionName so the stored version matches
						// what is on disk.
						PackageInfo pi = gameUtil.getPackageInfo(match);
						if (pi != null && pi.versionName != null) {
							SharedPreferences pref = service.getPreferences("excl_lb_gameInfo",
									Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
							pref.edit().putString("newvername", pi.versionName).commit();
						}

						// Also clear updateInfo
						SharedPreferences updatePrefs = service.getPreferences("excl_lb_updateInfo",
								Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
						SharedPreferences.Editor updatePrefsEditor = updatePrefs.edit();
						// Removing version and level clears the stored pending update once it is
						// satisfied.
						updatePrefsEditor.remove("version");
						updatePrefsEditor.remove("level");
						updatePrefsEditor.commit();

						if (!versionManager.isGameRunning(gameId)) {
							SharedPreferences prefs = service.getPreferences("excl_lb_extractInfo",
									Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
							Log.d(LOG_TAG, "already gameId=" + gameId + ", gid=" + prefs.getString("gid", null) + ", gameLib=" + libName + ", targetPath=" + targetPath);
							String lastGid = prefs.getString("gid", null);
							// Extract info is written only when no gid is stored yet or it matches
							// this game, so another game's record is never overwritten.
							if (lastGid == null || gameId.equals(lastGid)) {
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("components", libName + ".cfg");
								// resExtracted keeps the prefix before "3rd/", e.g.
								// ".../game_res/3rd/jar/foo.jar" gives ".../game_res/".
								editor.putString("resExtracted", targetPath.substring(0, targetPath.indexOf("3rd/")));
								editor.putString("gid", gameId);
								editor.commit();
							}
						}

						service.publishProgress(gameId, 100, version, level, libName, DownloadComponentService.notificationType, intent);

						return;
					}

					// With no matching jar on storage, the host package's own file is tried as the
					// patch base, accepted only if its MD5 equals oldMd5.
					if (apk == null) {
						apk = service.context2.getApplicationContext().getPackageResourcePath();
						String apkMd5 = gameUtil.computeFileMd5(apk);
						Log.d(LOG_TAG, "inapk=" + apk + ", apkMd5=" + apkMd5 + ", omd5=" + oldMd5 + ", nmd5=" + newMd5);
						if (apkMd5 == null || !apkMd5.equals(oldMd5)) { //如果MD5不匹配就置空
							apk = null;
						}
					}
					if (apk == null) {//patch模式下找不到原始的文件，无法生成新文件
						Log.d(LOG_TAG, "orig file for patch " + sourcePath + " missing or md5 mismatch");
						int originFileErrID = service.context.getResources().getIdentifier("lebian_MD5_of_original_file_mismatch",
								"string", packageName);

						service.publishError(gameId, service.context.getResources().getString(originFileErrID));
						new File(sourcePath).delete();
						new File(cfgPath).delete();
						return;
					}
					// Requests a directory able to hold the base file plus the patch; null means
					// neither location has enough space.
					String targetDir = versionManager.getDownloadDir(new File(apk).length() + new File(sourcePath).length());
					Log.d(LOG_TAG, "targetDir=" + targetDir);

					if (targetDir == null) {
						Log.d(LOG_TAG, "space not enough for generating new apk file");
						int spaceNotEnoughID = service.context.getResources().getIdentifier("lebian_space_not_enough_for_generating_new_apk_file",
								"string", packageName);

						service.publishError(gameId, service.context.getResources().getString(spaceNotEnoughID));
						return;
					}
					service.publishProgress(gameId, 99, version, level, libName, DownloadComponentService.notificationType, intent);

					Log.d(LOG_TAG, "applying patch gameId=" + gameId);
					// downloadingIds marks games being patched; the finally block removes the id
					// again when patchMode is set.
					synchronized (DownloadComponentService.downloadingIds) {
						if (!DownloadComponentService.downloadingIds.contains(gameId)) {
							DownloadComponentService.downloadingIds.add(gameId);	//标记正在打补丁的游戏Id
						}
					}
					// The rebuilt jar is written under a "_new" name first and renamed over the
					// real jar later, e.g. foo becomes ".../game_res/3rd/jar/foo_new.jar".
					targetPath = targetDir + "game_res/3rd/jar/" + libName + "_new" + ".jar";
					File targetFile = new File(targetPath);
					targetFile.getParentFile().mkdirs();

					// Any leftover file at this path is removed, so the file checked after
					// patching can only come from this run.
					targetFile.delete();
					if (!service.upgradeByPatch(apk, oldMd5, targetPath, newMd5, sourcePath, 0)) {
						Log.d(LOG_TAG, "apply patch failed");
						int applyPatchFailedID = service.context.getResources().getIdentifier("lebian_apply_patch_failed",
								"string", packageName);

						service.publishError(gameId, service.context.getResources().getString(applyPatchFailedID));
						return;
					}

					String patchedMd5 = gameUtil.computeFileMd5(targetPath);
					// A rebuilt file that does not hash to newMd5 is discarded together with the
					// patch and config.
					if (patchedMd5 == null || !patchedMd5.equals(newMd5)) {
						Log.d(LOG_TAG, "new file md5 mismatch");
						int newFileMd5MisMatchID = service.context.getResources().getIdentifier("lebian_new_file_md5_mismatch", "string",
								packageName);
						targetFile.delete();
						new File(sourcePath).delete();
						new File(cfgPath).delete();

						service.publishError(gameId, service.context.getResources().getString(newFileMd5MisMatchID));
						return;
					}
				}

				// Dex optimization and the crash-record reset happen only while the game is not
				// running; otherwise the update check is rescheduled.
				if (!versionManager.isGameRunning(gameId)) {
					Log.d(LOG_TAG, "dexopting...");
					String pluginDir = "/data/data/" + service.context.getPackageName() + "/gameplugins/" + libName;
					String path = pluginDir + "/lib";
					new File(path).mkdirs();

					// Runs on the jar at targetPath, which in patch mode is still the "_new" file;
					// its dex output is renamed to the final name further down.
					GameSdk.getInstance().doDexOpt(targetPath, pluginDir, path);

					// Clear crash
					service.getPreferences("excl_lb_crash",
							Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().clear().commit();
				} else {
					if (!versionManager.isPackageOnTop(service.context.getPackageName())) {
						// Counts checks made while this package is not in the foreground.
						service.bgCheckCount++;
					}
					Log.d(LOG_TAG, "bgCheck=" + service.bgCheckCount);

					service.handler.removeCallbacks(service.updateTask);
					service.callback.markBusy(service, 1);
					// Replaces any pending updateTask with one due in 1000 * 60 * 5 = 300000 ms,
					// i.e. five minutes.
					service.handler.postDelayed(service.updateTask, 1000 * 60 * 5);
				}
				String targetCfgPath = cfgPath.replace("/downloading/", "/config/");
				if (patchMode) {
					new File(sourcePath).delete(); //删除补丁文件
					// Strips the "_new" suffix: ".../jar/foo_new.jar" gives csource
					// ".../jar/foo.jar" and targetCfgPath ".../3rd/config/foo.cfg".
					String csource = targetPath.substring(0, targetPath.lastIndexOf("_")) + ".jar";
					targetCfgPath = (targetPath.substring(0, targetPath.lastIndexOf("_")) + ".cfg")
							.replace("/jar/", "/config/");

					// While the game runs, the jar and config are staged under 3rd/ready/ instead
					// of replacing the files in use.
					if (versionManager.isGameRunning(gameId)) {
						csource = csource.replace("/3rd/", "/3rd/ready/");
						targetCfgPath = targetCfgPath.replace("/3rd/", "/3rd/ready/");
						new File(csource).getParentFile().mkdirs();
						new File(targetCfgPath).getParentFile().mkdirs();
					} else {
						// Stops the other processes before their files are replaced.
						gameUtil.killThirdProcesses();

						String pluginDir = "/data/data/" + service.context.getPackageName() + "/gameplugins/" + libName;

						// With targetPath ".../foo_new.jar", oldName is "/foo_new.jar" and newName
						// is "/foo", so ".../gameplugins/foo/foo_new.jar.dex" becomes
						// ".../foo.dex".
						String oldName = targetPath.substring(targetPath.lastIndexOf("/"), targetPath.lastIndexOf(".jar") + ".jar".length());
						String newName = csource.substring(csource.lastIndexOf("/"), csource.lastIndexOf(".jar"));
						String oldOdex = null;
						String renamedOdex = null;
						// Android 4.0 and later use the ".dex" suffix for the optimized output,
						// older releases ".odex".
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { //针对Android 4.0以上的系统进行dex替换
							oldOdex = pluginDir + oldName + ".dex";
							renamedOdex = pluginDir + newName + ".dex";
						} else {
							oldOdex = pluginDir + oldName + ".odex";
							renamedOdex = pluginDir + newName + ".odex";
						}
						File oldOdexFile = new File(oldOdex);
						if (oldOdexFile.exists()) {
							if (csource.endsWith(".jar")) {
								oldOdexFile.renameTo(new File(renamedOdex));
							}
						}
					}

					new File(targetPath).renameTo(new File(csource)); //这里进行文件覆盖了(将新的jar覆盖掉原有的jar)
					Log.d(LOG_TAG, "rename from " + targetPath + " to " + csource);
					targetPath = csource;
					// Success is judged by csource existing afterwards rather than by the return
					// value of renameTo.
					if (!new File(csource).exists()) { // 如果新的文件不存在
						Log.d(LOG_TAG, "rename from " + targetPath + " to " + csource + "failed");
						int renameFailedID = service.context.getResources().getIdentifier("lebian_rename_file_failed",
								"string", packageName);

						service.publishError(gameId, service.context.getResources().getString(renameFailedID));
						return;
					}

				} else {
					// Drops the last extension of the download, e.g. ".../jar/foo.jar.x" gives
					// ".../jar/foo.jar"; the dex rename below runs only when the result ends in
					// ".jar".
					String csource = sourcePath.substring(0, sourcePath.lastIndexOf("."));
					if (versionManager.isGameRunning(gameId)) {
						csource = csource.replace("/3rd/", "/3rd/ready/");
						targetCfgPath = targetCfgPath.replace("/3rd/", "/3rd/ready/");
						new File(csource).getParentFile().mkdirs();
						new File(targetCfgPath).getParentFile().mkdirs();
					} else {
						gameUtil.killThirdProcesses();

						String pluginDir =
								"/data/data/" + service.context.getPackageName() + "/gameplugins/" + libName;
						String oldOdex = null;
						String renamedOdex = null;
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							// Same naming as in patch mode: "/foo.jar" + ".odex" is renamed to
							// "/foo" + ".odex", and likewise with ".dex" on 4.0 and later.
							oldOdex = pluginDir + csource.substring(csource.lastIndexOf("/")) + ".odex";
							renamedOdex = pluginDir + csource.substring(csource.lastIndexOf("/"), csource.lastIndexOf(".jar")) + ".odex";
						} else {
							oldOdex = pluginDir + csource.substring(csource.lastIndexOf("/")) + ".dex";
							renamedOdex = pluginDir + csource.substring(csource.lastIndexOf("/"), csource.lastIndexOf(".jar")) + ".dex";
						}
						File oldOdexFile = new File(oldOdex);
						if (oldOdexFile.exists()) {
							if (csource.endsWith(".jar")) {
								oldOdexFile.renameTo(new File(renamedOdex));
							}
						}
					}
					Log.d(LOG_TAG, "rename jar from " + sourcePath + " to " + csource);
					new File(sourcePath).renameTo(new File(csource));
					targetPath = csource;
					if (!new File(csource).exists()) {
						Log.d(LOG_TAG, "rename from " + sourcePath + " to " + csource + " failed");
						int renameFailedID = service.context.getResources().getIdentifier("lebian_rename_file_failed",
								"string", packageName);
						service.publishError(gameId, service.context.getResources().getString(renameFailedID));

						return;
					}
				}

				if (patchMode) {
					// Compares the first path segment, e.g. "/data" against "/storage"; when the
					// rebuilt jar landed on another root, the config's savePath is pointed at the
					// target directory while keeping the patch file's name.
					if (!sourcePath.startsWith(targetPath.substring(0, targetPath.indexOf('/', 1)))) {
						Log.d(LOG_TAG, "target changed");
						ComponentConfig config = versionManager.parseLocalConfig(cfgPath);
						config.savePath = targetPath.substring(0, targetPath.lastIndexOf('/')) + sourcePath.substring(sourcePath.lastIndexOf('/'));
						versionManager.generateCfgFile(cfgPath, config, true);
					}
				}

				// Moves the config from downloading/ to its final location, which is under
				// 3rd/ready/ when the game is running.
				DownloadComponentService.updateCfgFile(cfgPath, targetCfgPath);
				Log.d(LOG_TAG, "targetPath=" + targetPath);
				if (!versionManager.isGameRunning(gameId)) {
					SharedPreferences prefs = service.getPreferences("excl_lb_extractInfo",
							Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
					Log.d(LOG_TAG, "gameId=" + gameId + ", gid=" + prefs.getString("gid", null) + ", gameLib=" + libName + ", targetPath=" + targetPath);
					String lastGid = prefs.getString("gid", null);
					if (lastGid == null || gameId.equals(lastGid)) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("components", libName + ".cfg");
						editor.putString("resExtracted", targetPath.substring(0, targetPath.indexOf("3rd/")));
						editor.putString("gid", gameId);
						editor.commit();
					}
				}

				if (!versionManager.isGameRunning(gameId)) {
					//此处进行游戏路径的获取
					String sd = Environment.getExternalStorageDirectory().toString()
							+ "/." + service.context.getPackageName();
					String internal = "/data/data/" + service.context.getPackageName();
					// Chooses the storage root opposite to targetPath: a jar under /data/ cleans
					// the external game_res/3rd/, any other path cleans the internal one.
					if (targetPath.startsWith("/data/")) {
						pathDir = sd + "/game_res/3rd/";
					} else {
						pathDir = internal + "/game_res/3rd/";
					}

					versionManager.removeOldVersion(pathDir, libName);
				}
				// Reads the versionName from the final jar, which is the "_new"-free path in both
				// modes.
				PackageInfo pi = gameUtil.getPackageInfo(targetPath);
				if (pi != null && pi.versionName != null) {
					SharedPreferences pref = service.getPreferences("excl_lb_gameInfo",
							Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
					pref.edit().putString("newvername", pi.versionName).commit();
				}

				// Also clear updateInfo
				SharedPreferences updatePrefs = service.getPreferences("excl_lb_updateInfo",
						Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
				SharedPreferences.Editor updatePrefsEditor = updatePrefs.edit();
				updatePrefsEditor.remove("version");
				updatePrefsEditor.remove("level");
				updatePrefsEditor.commit();

				PackageManager pm = null;
				ApplicationInfo appInfo = null;

				try {
					pm = service.context.getPackageManager();
					appInfo = pm.getApplicationInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException ex) {
					appInfo = null;
				}
				// The host package's installed file is the source from which copyMetaInfo copies
				// into the new jar.
				String inApk = appInfo.sourceDir;
				gameUtil.copyMetaInfo(inApk, targetPath);

				// Read before any notification work; it is only used in the statistics report at
				// the end.
				int versionCode = gameUtil.getVerCodeFromApk(targetPath);
				service.publishProgress(gameId, 100, version, level, libName, DownloadComponentService.notificationType, intent); //更新到100进行下一步

				NotificationManager manager = (NotificationManager) service.context2.getSystemService(Context.NOTIFICATION_SERVICE);
				// Removes notification 99; completion is posted under 98 below.
				manager.cancel(99);

				Map<String, Object> metaData = new HashMap<String, Object>();
				// pkg and cpmeta are the extra fields passed to sendVersionStatistics.
				metaData.put("pkg", libName);
				String chId = gameUtil.getClientChId();
				metaData.put("cpmeta", chId);

				if (((flags & 0x4000) == 0x4000) || DownloadComponentService.notificationType >= 0) {
					Intent startIntent = new Intent("com.galtenor.open.platform.gameplugin.action.START_FROM_SHORTCUT");
					startIntent.setPackage(service.context2.getPackageName());
					// The shortcut always points at the final location, so a staged path under
					// 3rd/ready/ is rewritten to 3rd/.
					startIntent.putExtra("extra.apk.path", targetPath.replace("/3rd/ready/", "/3rd/"));
					startIntent.putExtra("extra.orig.package", libName);
					// Tells the receiver whether the game was running, i.e. whether the jar is
					// still staged.
					startIntent.putExtra("upgrade", versionManager.isGameRunning(gameId));
					NotificationManager nfMgr = (NotificationManager) service.context2
							.getSystemService(Context.NOTIFICATION_SERVICE);
					NotificationBuilder builder = new NotificationBuilder(service.context2);
					String text = (String) pm.getApplicationLabel(appInfo);
					int resId = 0;
					try {
						ApplicationInfo localapp = service.context.getPackageManager().getApplicationInfo(packageName, 0);
						// If the lookup fails resId stays 0 and the notification is built with
						// that value.
						resId = localapp.icon;
					} catch (Exception ex) {
					}
					// FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with
					// request code 0, so the newest jar path is used.
					PendingIntent pendingIntent = PendingIntent.getService(service.context2, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					// An empty or null customTitle falls back to the application label, and
					// customStatus falls back to the localized downloaded text.
					String title = customTitle != null && customTitle.length() > 0 ? customTitle : text;
					String status;
					if (customStatus != null && customStatus.length() > 0) {
						status = customStatus;
					} else {
						int statusId = service.context.getResources().getIdentifier("lebian_dl_status_downloaded", "string",
								packageName);
						status = service.context.getString(statusId);
					}
					if (status == null || status.length() == 0) {
						// Used only when both customStatus and the string resource give null or
						// empty text.
						status = "下载完成，进入游戏";
					}
					builder.contentIntent = pendingIntent;
					builder.contentText = status;
					builder.contentTitle = title;
					builder.setSmallIcon(resId).setAutoCancel();
					Notification notification = builder.build();
					notification.flags |= Notification.FLAG_AUTO_CANCEL;
					// No sound, vibration or lights while the app is in the foreground; all three
					// otherwise.
					if (GameUtil.isForwardground(service.context2)) {

						notification.defaults = 0;
					} else {
						notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
					}
					nfMgr.notify(98, notification);
					Log.d(LOG_TAG, "dl finish notify here");
				}

				// The MD5 reported is the one the download was checked against: newMd5 for a
				// patch, expectedMd5 otherwise.
				service.sendVersionStatistics(versionCode, patchMode ? newMd5 : expectedMd5, autoDl, metaData);
			} catch (Exception e) {
				// Any exception not handled above, including the one thrown after the retries run
				// out, is reported with the generic download-error string.
				int errorId = service.context.getResources().getIdentifier("lebian_Download_Error", "string", service.context.getPackageName());
				service.publishError(gameId, service.context.getResources().getString(errorId));
				e.printStackTrace();
			} finally {
				// If nothing was notified, the notification 99 is simply removed; if an error was
				// published, the error notification (progress -1, type 2) is shown when
				// notifications are enabled.
				if (!DownloadComponentService.notified) {
					NotificationManager manager = (NotificationManager) service.context2.getSystemService(Context.NOTIFICATION_SERVICE);
					manager.cancel(99);
				} else if (DownloadComponentService.errorPublished) {
					if (DownloadComponentService.notificationType >= 0) {
						service.showNotification(-1, 2, intent);
					}
				}
				DownloadComponentService.removeNewThread();
				DownloadComponentService.removeDownloadingPauseMark();
				// Only patch runs add to downloadingIds, so only they need to remove the id here.
				if (patchMode) {
					synchronized (DownloadComponentService.downloadingIds) {
						if (DownloadComponentService.downloadingIds.contains(gameId)) {
							DownloadComponentService.downloadingIds.remove(gameId);
						}
					}
				}
				// inForeground is cleared only when no download remains, but stopForegroundCompat
				// is called on every exit.
				synchronized (DownloadComponentService.downloadMap) {
					DownloadComponentService.downloadMap.remove(gameId);
					if (DownloadComponentService.downloadMap.size() == 0) {
						DownloadComponentService.inForeground = false;
					}
					DownloadComponentService.stopForegroundCompat();
				}

				// Saves the state of any unfinished tasks before the busy mark is released.
				service.saveForUnFinishDownloadTask();
				service.callback.releaseBusy(this);
			}
		}


}
