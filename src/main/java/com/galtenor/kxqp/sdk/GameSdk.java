/*
 * Gives the host app a singleton that drives a separately loaded platform. Nearly every public
 * method looks up com.galtenor.kxqp.PlatSdk through the application class loader and forwards an
 * action code, plus an Object[] of arguments, to its sdkAction method. sdkInit must run first: it
 * prepares the jars under .platformcache (extractSDK with unZipFile), gets the platform loaded,
 * and stores the context and the PlatSdk instance; until then most calls return false, null or 0.
 * Version numbers come from a static map that every version query reloads. Static helpers handle
 * game-process start-up, update queries over broadcasts, and settings kept in multi-process
 * SharedPreferences.
 */
package com.galtenor.kxqp.sdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class GameSdk {

	/**
	 * Log tag shared by most log calls in this class; the shell.jar branch of extractSDK logs
	 * under a different tag.
	 */
	static String TAG = "GameSdk";
	
	public static final String ACT_LBSDK = ".action.ACT_LBSDK";
	
    /**
     * State codes for notifyState, which passes the chosen value unchanged as the only argument of
     * the PLAT_ACTION_NOTIFY_STATE action.
     */
    public static final int ACTIVITY_STATE_TYPE_CREATE = 1;
    public static final int ACTIVITY_STATE_TYPE_RESUME = 2;
    public static final int ACTIVITY_STATE_TYPE_PAUSE = 3;
    public static final int ACTIVITY_STATE_TYPE_DESTROY = 4;
	
    /**
     * Action codes sent as the first argument of PlatSdk.sdkAction; each forwarding method passes
     * exactly one of them, so the numbers have to match what the loaded platform expects, and
     * renumbering one changes which platform operation runs.
     */
    private static final int PLAT_ACTION_INIT = 0;
    private static final int PLAT_ACTION_EXIT = 1;
    private static final int PLAT_ACTION_START_APP = 2;
    private static final int PLAT_ACTION_MAKE_APP_CACHE = 3;
    private static final int PLAT_ACTION_CLEAR_APP_DATA = 4;
    private static final int PLAT_ACTION_BACKUP_APP_DATA = 5;
    private static final int PLAT_ACTION_RESTORE_APP_DATA = 6;
    private static final int PLAT_ACTION_CLEAR_APP_DATA_BY_PKG_NAME = 7;
    private static final int PLAT_ACTION_IS_SUPPORTED = 8;
    private static final int PLAT_ACTION_GET_APP_DETAILS = 9;
    private static final int PLAT_ACTION_GET_LOCAL_LIST = 10;
    private static final int PLAT_ACTION_GET_SERVER_LIST = 11;
    private static final int PLAT_ACTION_GET_ALL_LIST = 12;
    private static final int PLAT_ACTION_DOWNLOAD_APP = 13;
    private static final int PLAT_ACTION_STOP_DOWNLOAD = 14;
    private static final int PLAT_ACTION_DOWNLOAD_APP_ICON = 15;
    private static final int PLAT_ACTION_REMOVE_APP = 16;
    private static final int PLAT_ACTION_SET_GAME_URL = 17;
    private static final int PLAT_ACTION_SET_PLAT_URL = 18;
    private static final int PLAT_ACTION_USE_CUSTOM_DOWNLOAD_NOTIFY = 19;
    private static final int PLAT_ACTION_HANDLE_SDK_RECEVER = 20;
    private static final int PLAT_ACTION_IS_ENCRYPTED = 21;
    private static final int PLAT_ACTION_ENCRYPT = 22;
    private static final int PLAT_ACTION_DECRYPT = 23;
    private static final int PLAT_ACTION_ADD_WHITE_LIST = 24;
    private static final int PLAT_ACTION_SET_BACKUP_PATH = 25;
    private static final int PLAT_ACTION_BACKUP = 26;
    private static final int PLAT_ACTION_GET_CACHED_APP_LIST = 27;
    private static final int PLAT_ACTION_RESTORE = 28;
    private static final int PLAT_ACTION_STOP_APP = 29;
    private static final int PLAT_ACTION_DO_DEX_OPT = 30;
    private static final int PLAT_ACTION_DO_DEX_OPT_EXTRACT = 31;
    private static final int PLAT_ACTION_NOTIFY_STATE = 32;
    private static final int PLAT_ACTION_ALLOW_PRESTART = 33;
    private static final int PLAT_ACTION_SET_HOOK_ENABLE = 34;
    private static final int PLAT_ACTION_SUPPORT_TEST = 35;
    private static final int PLAT_ACTION_SDK_APP_CHECK = 36;

	/**
	 * PlatSdk instance obtained reflectively in sdkInit; most forwarding methods treat a null
	 * value as "not initialized" and return their default at once.
	 */
	private Object mSdk;
	/**
	 * Static, so it is set by either sdkInit overload and also read by static helpers such as
	 * getDownLoadApkPath and mainStartApp.
	 */
	private static Context mContext;
	private static GameSdk sInstance;
	/**
	 * Shared loader created lazily by whichever runs first: sdkInit's fallback path, appOnCreate,
	 * pkAttachBaseContext or pkAppOnCreate. All later calls reuse the same instance.
	 */
	private static PlatformLoader sApp;
	
	/**
	 * Set on the first handleReceivers call, so receiver states are changed at most once per
	 * GameSdk instance.
	 */
	private boolean isReceiverHandled = false;

	private GameSdk() {
	}

	/**
	 * Creates the instance on the first call; every later call returns the same object, so mSdk
	 * and isReceiverHandled persist across callers.
	 */
	public static GameSdk getInstance() {
		if (sInstance == null) {
			sInstance = new GameSdk();
		}
		return sInstance;
	}
	
	/**
	 * Readiness depends on two version strings kept by GameUtilBuild; either one equal to "-1"
	 * means not ready, and in the ":lbmain" process that makes sdkInit start downloadSdk.
	 */
	public static boolean sdkReady(Context context) {
		if (context == null) return false;
		if (GameUtilBuild.getIntance().getCurrentCompVersion(context).equals("-1")) return false;
		if (GameUtilBuild.getIntance().getCurrentMainVersion(context).equals("-1")) return false;
		return true;
	}

	/**
	 * True only when both jars are in the same layout: both at the .platformcache root, or
	 * kxqpplatform.jar under tmp/vm together with main.jar under tmp/main. A mixed case, such as
	 * the root kxqpplatform.jar with main.jar only under tmp/main, returns false. queryUpdate
	 * answers its callback with 2 at once when this is false.
	 */
	public static boolean sdkExists(Context context) {
		if (context == null) return false;
		String dstPath = "/data/data/" + context.getPackageName() + "/.platformcache/";
		if (new File(dstPath + "kxqpplatform.jar").exists()
				&& new File(dstPath + "main.jar").exists()) {
			return true;
		}
		if (new File(dstPath + "tmp/vm/kxqpplatform.jar").exists()
				&& new File(dstPath + "tmp/main/main.jar").exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Same check as sdkExists, but for kxqpplatform.jar alone; either the root copy or the tmp/vm
	 * copy counts.
	 */
	public static boolean vmExists(Context context) {
		if (context == null) return false;
		String dstPath = "/data/data/" + context.getPackageName() + "/.platformcache/";
		if (new File(dstPath + "kxqpplatform.jar").exists()) {
			return true;	
		}
		if (new File(dstPath + "tmp/vm/kxqpplatform.jar").exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Same check for main.jar, accepting the root copy or the copy unpacked under tmp/main.
	 */
	public static boolean mainExists(Context context) {
		if (context == null) return false;
		String dstPath = "/data/data/" + context.getPackageName() + "/.platformcache/";
		if (new File(dstPath + "main.jar").exists()) {
			return true;	
		}
		if (new File(dstPath + "tmp/main/main.jar").exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Delegates directly to GameUtilBuild; extractSDK uses it to place libkxqpplatform.so at the
	 * .platformcache root.
	 */
	public void copyFile(File src, File dst) throws IOException {
		GameUtilBuild.getIntance().copyFile(src, dst);
	}

	/**
	 * 解压缩文件到指定目录
	 * 
	 * @param src  被解压的文件
	 * @param dstFolderPath 目标文件夹
	 */
	public void unZipFile(File src, String dstFolderPath) throws IOException {
		// Holds one output stream per file entry; each stream is flushed and closed before the
		// next entry is opened.
		OutputStream out = null;
		// Entry names are concatenated directly onto the folder path, so the separator is needed;
		// without it "tmp/vm" plus "a.jar" would become "tmp/vma.jar".
		if(!dstFolderPath.endsWith(File.separator)){
			dstFolderPath = dstFolderPath + File.separator;
		}
		
		int len = -1;
		// Canonical base computed once and used to judge every entry, with ".." and symbolic links
		// already resolved.
		String basePath = new File(dstFolderPath).getCanonicalPath();
		ZipFile zipfile = new ZipFile(src);
		for (Enumeration entries = zipfile.entries(); entries.hasMoreElements();) {

			ZipEntry entry = (ZipEntry) entries.nextElement();
			// Each entry is checked before anything is written. A name such as "../x.jar"
			// canonicalizes outside the folder, so the archive is closed and an IOException is
			// thrown; entries extracted before it stay on disk.
			if (!isInsideFolder(basePath, new File(dstFolderPath + entry.getName()))) {
				zipfile.close();
				throw new IOException("Zip entry outside of target folder: " + entry.getName());
			}
			if (entry.isDirectory()) {
				String dirPath = dstFolderPath + entry.getName();
				File dir = new File(dirPath);
				// mkdir creates only the last level; a nested folder whose parent has no entry of
				// its own is still created later by mkdirs for the files inside it.
				dir.mkdir();

			} else {
				File tmp = new File(dstFolderPath + entry.getName());
				// Creates any missing parent folders, because an archive need not list directory
				// entries before their files.
				tmp.getParentFile().mkdirs();
				out = new BufferedOutputStream(new FileOutputStream(dstFolderPath + entry.getName()));
				InputStream  in = new BufferedInputStream(zipfile.getInputStream(entry));

				byte[] b = new byte[1024];

				// Copies in 1024-byte chunks until read reports -1; for example, a 2500-byte entry
				// takes reads of 1024, 1024 and 452 bytes.
				while ((len = in.read(b, 0, 1024)) != -1) {
					out.write(b, 0, len);
				}

				out.flush();
				out.close();
				in.close();
			}
		}
		// Closed here only on the normal path; the rejection branch closes the archive itself
		// before throwing.
		zipfile.close();

	}

	private static boolean isInsideFolder(String basePath, File file) throws IOException {
		String path = file.getCanonicalPath();
		// The separator is appended before the prefix test so that a sibling folder sharing the
		// leading characters is rejected. With base "/d/tmp/vm", "/d/tmp/vm/a.jar" passes,
		// "/d/tmp/vmx/a.jar" fails, and the folder itself passes through the equals test.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.equals(basePath) || path.startsWith(prefix);
	}
	
	/**
	 * Updates the cache folder in three stages. First it drops cached jars that are older than the
	 * recorded version or empty. Next, when the current version is ahead, it unpacks newer vm.zip
	 * or main.zip archives into tmp/vm and tmp/main. Last, it copies kxqpplatform.jar, main.jar
	 * and shell.jar from the APK assets for any still missing. sdkInit calls it before
	 * loadPlatform.
	 */
	void extractSDK(Context context) {
		
		Log.d(TAG, "enter");
		
		String mPkgName = context.getPackageName();
		// archives are taken only from the app's own folder, never from shared storage
		String dstPath = "/data/data/" + mPkgName + "/";
		String cachePath = "/data/data/" + mPkgName + File.separatorChar + ".platformcache";
		if (!(new File(cachePath)).exists()) {
			(new File(cachePath)).mkdirs();
		}
		String jarPath = cachePath + File.separatorChar + "kxqpplatform.jar";
		// From Honeycomb on, MODE_MULTI_PROCESS makes the values be re-read from disk, so versions
		// written by another process of the app are seen here.
		SharedPreferences perferences = context.getSharedPreferences("excl_lb_platform", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		// Both versions default to "-1", which is below any non-negative version, so on the first
		// run the matching jar is treated as stale.
		String lastVersion = perferences.getString("version", "-1");
		String lastMainVersion = perferences.getString("main_version", "-1");
		int currentVersion = getCurrentCompVersion(context);
		// Worked case: a stored "3" with getCompVersion(context) at 5 deletes the cached jar; the
		// asset-copy step later recreates it and stores "5". A zero-length jar is deleted whatever
		// its version.
		if (Integer.parseInt(lastVersion) < getCompVersion(context) || new File(jarPath).length() <= 0) {
			File old = new File(jarPath);
			if (old.exists()) {
				old.delete();
			}
		}
		// Parsed from the current main-version string; the value decides below whether main.zip is
		// unpacked.
		int mainVersionInt = Integer.parseInt(getCurrentMainVersion());
		// Same rule as for kxqpplatform.jar, checked against the "main_version" preference.
		if (Integer.parseInt(lastMainVersion) < getMainVersion() || new File(cachePath + File.separatorChar + "main.jar").length() <= 0) {
			File oldmain = new File(cachePath + File.separatorChar + "main.jar");
			if (oldmain.exists()) {
				oldmain.delete();
			}
		}
		// shell.jar has no stored version, so it is replaced only when it is missing or empty.
		if (new File(cachePath + File.separatorChar + "shell.jar").length() <= 0) {
			File old = new File(cachePath + File.separatorChar + "shell.jar");
			if (old.exists()) {
				old.delete();
			}
		}
		// Unpacks vm.zip only when the current comp version is ahead of the local one, for example
		// local 4 and current 5; with equal numbers the assets alone supply the jar.
		if (getCompVersion() < currentVersion) {	
			String vmPath = "/data/data/" + mPkgName + "/.platformcache/tmp/vm";
			File vmf = new File(vmPath);
			if (!vmf.exists() || !vmf.isDirectory()) {
				vmf.mkdirs();
			}	
			// Skipped if an earlier run already unpacked kxqpplatform.jar into tmp/vm.
			if (!new File(vmPath + "/kxqpplatform.jar").exists()) {
				File vmfile = new File(dstPath + "apk/vm.zip");
				// Falls back to the ".dload" name when the archive exists only under that name.
				if (!vmfile.exists()) {
					vmfile = new File(dstPath + "apk/vm.zip.dload");
				}
				if (vmfile.exists()) {
					String dstfile = null;
					// Clears old plain files from tmp/vm before unpacking, but keeps .dex and
					// .odex files and subfolders.
					for (File nf : vmf.listFiles()) {
						dstfile = nf.getAbsolutePath();					
						nf = new File(dstfile);
						if (nf.exists() && !nf.isDirectory() && !dstfile.endsWith(".dex") && !dstfile.endsWith(".odex")) {
							nf.delete();
						}				
					}
					try {
						String dstFileName = "/data/data/" + mPkgName + "/.platformcache/tmp/vm";
						// unZipFile rejects entries outside tmp/vm. Any exception, including that
						// rejection, is caught below and skips the remaining steps of this branch.
						unZipFile(vmfile, dstFileName + "/");
						StringBuilder mCmdSb = new StringBuilder();
						mCmdSb.append("chmod 755 ");
						mCmdSb.append(dstFileName);
						mCmdSb.append("/kxqpplatform.jar");
						// Each chmod runs as a separate process through Runtime.exec, and only
						// when its target exists; nothing waits for the process to finish.
						Runtime mRuntime = Runtime.getRuntime();
						File dex = new File(dstFileName + "/kxqpplatform.jar");
						if (dex.exists()) {
							mRuntime.exec(mCmdSb.toString());				
						}
						mCmdSb = new StringBuilder();
						mCmdSb.append("chmod 755 ");
						mCmdSb.append(dstFileName);
						mCmdSb.append("/libkxqpplatform.so");
						dex = new File(dstFileName + "/libkxqpplatform.so");
						if (dex.exists()) {
							mRuntime.exec(mCmdSb.toString());				
						}
						//将libkxqpplatform.so文件复制到/data/data/{pkgname}/.platformcache目录下
						File soFile = new File(dstFileName + "/libkxqpplatform.so");								
						if (soFile.exists()) {
							// Any earlier copy is deleted first so copyFile writes a fresh file;
							// mode 755 is then applied at the destination as well.
							File destFile = new File("/data/data/" + mPkgName + "/.platformcache/libkxqpplatform.so");
							if (destFile.exists()) {
								destFile.delete();
							}
							copyFile(soFile, destFile);
						}
						mCmdSb = new StringBuilder();
						mCmdSb.append("chmod 755 ");
						mCmdSb.append("/data/data/" + mPkgName + "/.platformcache/libkxqpplatform.so");
						dex = new File("/data/data/" + mPkgName + "/.platformcache/libkxqpplatform.so");
						if (dex.exists()) {
							mRuntime.exec(mCmdSb.toString());				
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Same unpacking scheme for main.zip into tmp/main, triggered when the parsed current main
		// version is ahead of getMainVersion().
		if (getMainVersion() < mainVersionInt) {				
			String mainPath = "/data/data/" + mPkgName + "/.platformcache/tmp/main";
			File mainf = new File(mainPath);
			if (!mainf.exists() || !mainf.isDirectory()) {
				mainf.mkdirs();
			}
			boolean mainapkexist = new File(mainPath + "/main.jar").exists();
			Log.d(TAG, "extractSDK main exist= " + mainapkexist);
			if (!mainapkexist) {
				File mainfile = new File(dstPath + "apk/main.zip");
				if (!mainfile.exists()) {
					mainfile = new File(dstPath + "apk/main.zip.dload");
				}
				if (mainfile.exists()) {
					String dstfile = null;
					// As in tmp/vm, plain files are removed and .dex and .odex files are kept.
					for (File nf : mainf.listFiles()) {
						dstfile = nf.getAbsolutePath();
						nf = new File(dstfile);	
						Log.d(TAG, "delete main dstName= " + dstfile);
						if (nf.exists() && !nf.isDirectory() && !dstfile.endsWith(".dex") && !dstfile.endsWith(".odex")) {
							nf.delete();				
						}				
					}
					try {
						String dstFileName = "/data/data/" + mPkgName + "/.platformcache/tmp/main";
						unZipFile(mainfile, dstFileName + "/");
						StringBuilder mCmdSb = new StringBuilder();
						mCmdSb.append("chmod 755 ");
						mCmdSb.append(dstFileName);
						mCmdSb.append("/main.jar");
						Runtime mRuntime = Runtime.getRuntime();
						File dex = new File(dstFileName + "/main.jar");
						Log.d(TAG, "after unzip main exists = " + dex.exists());
						if (dex.exists()) {
							mRuntime.exec(mCmdSb.toString());				
						}
					} catch (Exception e) {
						e.printStackTrace();
					}						
				}
			}
		}

		// The jar can be missing either on a first run or because it was deleted above as stale or
		// empty; copying from the assets refills it in both cases.
		if (!(new File(jarPath)).exists()) {
			try {
				InputStream inStream = context.getAssets().open("kxqpplatform.jar");//得到数据文件的数据流
				byte[] buffer = new byte[1024];
				// open throws for a missing asset before the FileOutputStream is created, so no
				// empty jar is left behind; the loop ends when read returns -1.
				int len = inStream.read(buffer);			
				FileOutputStream fileOutputStream = new FileOutputStream(jarPath);
				while (len > 0) {
					fileOutputStream.write(buffer, 0, len);
					len = inStream.read(buffer);
				}
				fileOutputStream.flush();
				inStream.close();
				fileOutputStream.close();
				StringBuilder mCmdSb = new StringBuilder();
				mCmdSb.append("chmod 755 ");
				mCmdSb.append(jarPath);
				Runtime.getRuntime().exec(mCmdSb.toString());
				SharedPreferences.Editor editor = perferences.edit();
				// Records the version just installed, so the staleness test near the top of this
				// method passes on the next run; it is written only after the copy succeeds.
				editor.putString("version", String.valueOf(getCompVersion()));
				editor.commit();
			} catch (IOException e) {
				Log.d(TAG, "assets platform not exists");
			}
		}
		
		String mainjar = cachePath + File.separatorChar + "main.jar";
		if (!(new File(mainjar)).exists()) {
			try {
				InputStream inStream = context.getAssets().open("main.jar");//得到数据文件的数据流
				byte[] buffer = new byte[1024];
				int len = inStream.read(buffer);			
				FileOutputStream fileOutputStream = new FileOutputStream(mainjar);
				while (len > 0) {
					fileOutputStream.write(buffer, 0, len);
					len = inStream.read(buffer);
				}
				fileOutputStream.flush();
				inStream.close();
				fileOutputStream.close();
				StringBuilder mCmdSb = new StringBuilder();
				mCmdSb.append("chmod 755 ");
				mCmdSb.append(mainjar);
				Runtime.getRuntime().exec(mCmdSb.toString());
				SharedPreferences.Editor editor = perferences.edit();
				// Stored under "main_version", the key the main.jar staleness test compares
				// against.
				editor.putString("main_version", String.valueOf(getMainVersion()));
				editor.commit();
			} catch (IOException e) {
				Log.d(TAG, "assets main not exists");
			}
		}
		
		String shelljar = cachePath + File.separatorChar + "shell.jar";
		// Copied like the other jars, but no version is recorded afterwards.
		if (!(new File(shelljar)).exists()) {
			try {
				InputStream inStream = context.getAssets().open("shell.jar");//得到数据文件的数据流
				byte[] buffer = new byte[1024];
				int len = inStream.read(buffer);			
				FileOutputStream fileOutputStream = new FileOutputStream(shelljar);
				while (len > 0) {
					fileOutputStream.write(buffer, 0, len);
					len = inStream.read(buffer);
				}
				fileOutputStream.flush();
				inStream.close();
				fileOutputStream.close();
				StringBuilder mCmdSb = new StringBuilder();
				mCmdSb.append("chmod 755 ");
				mCmdSb.append(shelljar);
				Runtime.getRuntime().exec(mCmdSb.toString());
			} catch (IOException e) {
				// Logged under a different tag from the rest of this method.
				Log.d("KXQPApplication", "assets shell not exists");
			}
		}
		Log.d(TAG, "exit");
	}
	
	/**
	 * Initializes the object and must come before every forwarding call. It keeps the context,
	 * starts a download in the ":lbmain" process when sdkReady fails, and makes sure PlatSdk can
	 * be resolved. It then stores the PlatSdk instance in mSdk and sends PLAT_ACTION_INIT with
	 * {context, extras}.
	 */
	public void sdkInit(Context context, String extras) {
		if (context == null) return;
		mContext = context;	
		String pName = getCurProcessName(mContext);
		Log.d(TAG, "pName=" + pName);
		// Only a process whose name ends in ":lbmain" triggers downloadSdk, which runs on its own
		// thread, so initialization below continues without waiting for it.
		if (pName.endsWith(":lbmain")) {
			if (!sdkReady(mContext)) {
				downloadSdk(mContext);	
			}			
		}
		
		Class platSdk = null;
		boolean found  = true;
		try {
			// Passing false resolves the class without running its static initializers; a failure
			// here means PlatSdk cannot yet be found through the app class loader.
			platSdk = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
		} catch (Exception e) {
			found = false;
		}
		
		if (!found) {
			try {
				// KXQPApplication's getInstance and loadPlatform(0) are reached by reflection.
				// Extraction runs between the two calls, so the .platformcache jars exist before
				// loadPlatform is called.
				Class dispatcher = Class.forName("com.galtenor.kxqp.KXQPApplication", false, mContext.getApplicationContext().getClassLoader());				
	    		Method mGetInstanceMethod = dispatcher.getDeclaredMethod("getInstance");	    		
	    		mGetInstanceMethod.setAccessible(true);	    		
				Object object = mGetInstanceMethod.invoke(null);
				
	    		//解压sdk
	    		extractSDK(context);
	    		
	    		//加载platform
	    		Method loadPlatform = dispatcher.getDeclaredMethod("loadPlatform", int.class);   	
	    		loadPlatform.setAccessible(true);
				loadPlatform.invoke(object, 0);
			} catch (Exception e) {
				// On failure the lookup below fails too, and mSdk keeps its previous value, which
				// is null on a first call.
				Log.d(TAG, "exception");
				e.printStackTrace();
			}
		}
		
    	try {
    		Class dispatcher;
    		if (found) {
    			//已经加载过直接使用
    			dispatcher = platSdk;
    		} else {
    			// Looked up again because a successful loadPlatform may have made PlatSdk
    			// resolvable.
    			dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		}	    		
    		Method mGetInstanceMethod = dispatcher.getDeclaredMethod("getInstance");	    		
    		mGetInstanceMethod.setAccessible(true);	    		
    		// getInstance is static, hence the null receiver; the result becomes the mSdk used by
    		// every later call.
    		mSdk = mGetInstanceMethod.invoke(null);    	
    		
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class); 		
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {mContext, extras};
    		// This overload passes the extras string as a second INIT argument; the other overload
    		// passes the context alone.
    		mInvoke.invoke(mSdk, PLAT_ACTION_INIT, params);  
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Same sequence as the overload with extras, except that when the KXQPApplication route
	 * throws, it falls back to the shared PlatformLoader, calling prepareJars and then loadJar(0).
	 */
	public void sdkInit(Context context) {
		if (context == null) return;
		mContext = context;
		String pName = getCurProcessName(mContext);
		Log.d(TAG, "pName=" + pName);
		if (pName.endsWith(":lbmain")) {
			if (!sdkReady(mContext)) {
				downloadSdk(mContext);	
			}			
		}
		
		Class platSdk = null;
		boolean found  = true;
		try {
			platSdk = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
		} catch (Exception e) {
			found = false;
		}
		
		if (!found) {
			try {
				Class dispatcher = Class.forName("com.galtenor.kxqp.KXQPApplication", false, mContext.getApplicationContext().getClassLoader());				
	    		Method mGetInstanceMethod = dispatcher.getDeclaredMethod("getInstance");	    		
	    		mGetInstanceMethod.setAccessible(true);	    		
				Object object = mGetInstanceMethod.invoke(null);
				
	    		//解压sdk
	    		extractSDK(context);
	    		
	    		//加载platform
	    		Method loadPlatform = dispatcher.getDeclaredMethod("loadPlatform", int.class);   	
	    		loadPlatform.setAccessible(true);
				loadPlatform.invoke(object, 0);
			} catch (Exception e) {
				Log.d(TAG, "exception no KXQPApplication");
				try {
					// Reuses a loader already created by appOnCreate or the process start-up hooks
					// when one exists.
					if (sApp == null) {
						sApp = new PlatformLoader(context);
					}
					sApp.prepareJars();
					sApp.loadJar(0);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		
    	try {
    		Class dispatcher;
    		if (found) {
    			//已经加载过直接使用
    			dispatcher = platSdk;
    		} else {
    			dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		}	    		
    		Method mGetInstanceMethod = dispatcher.getDeclaredMethod("getInstance");	    		
    		mGetInstanceMethod.setAccessible(true);	    		
    		mSdk = mGetInstanceMethod.invoke(null);    	
    		
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class); 		
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {mContext};
    		mInvoke.invoke(mSdk, PLAT_ACTION_INIT, params);  
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Sends PLAT_ACTION_EXIT with a null argument array; before initialization it does nothing.
	 */
	public void sdkExit() {
		if (mContext == null || mSdk == null) return; 
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());    		
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class); 
    		mInvoke.setAccessible(true);
    		mInvoke.invoke(mSdk, PLAT_ACTION_EXIT, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 将activity状态通知给平台
	 * @param state
	 * 见GameSdk.ACTIVITY_STATE_TYPE_CREATE等常量
	 */
	public void notifyState(int state) {
		if (mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		// The int is auto-boxed to Integer and is not checked against the
    		// ACTIVITY_STATE_TYPE_* constants.
    		Object[] params = new Object[] {state};
    		mInvoke.invoke(mSdk, PLAT_ACTION_NOTIFY_STATE, params); 		
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	
	/**
	 * 启动App
	 * @param pkgName
	 * 安装包名全路径
	 * @return
	 * 是否启动成功
	 */
	public boolean startApp(String pkgName) {
		// No launch intent, and pre-start is allowed.
		return startActivity(pkgName, null, true);
	}
	
	/**
	 * 启动App， 同时传递参数
	 * @param pkgName
	 * 安装包名全路径
	 * @param bundle
	 * 启动参数
	 * @return
	 * 是否启动成功
	 */
	public boolean startApp(String pkgName, Bundle bundle) {
		// Puts the caller's bundle under "param" and sets startMain. When a uid is stored in
		// "excl_lb_userInfo", it is written into that same bundle as "lbuid", so the caller's
		// object is changed. mContext must already be set.
		Intent intent = new Intent();
		String uid = mContext.getSharedPreferences("excl_lb_userInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("uid_sdk", null);
		if (uid != null) {
			bundle.putString("lbuid", uid);
		}
		intent.putExtra("param", bundle);
		intent.putExtra("startMain", true);
		return startActivity(pkgName, intent, true);
	}
	
	/**
	 * 启动App
	 * @param pkgName
	 * 安装包名全路径
	 * @param allowPreStart
	 * 支持Activity预加载, true表示当预加载失败后使用正常流程启动Activity。false表示直接使用正常流程启动Activity。
	 * 如果不启用Activity预加载，调用该方法相当于调用startActivity。
	 * @return
	 * 是否启动成功
	 */
	public boolean startApp(String pkgName, boolean allowPreStart) {
		// Forwards to startActivity with no intent.
		return startActivity(pkgName, null, allowPreStart);
	}
	
	/**
	 * 预加载App
	 * @param pkgName
	 * 安装包名全路径
	 * @return
	 * 是否加载成功
	 */
	public boolean preStart(String pkgName) {
		Intent intent = new Intent();
		// Sends an intent whose only content is the "extra.subCmd" value 1, with pre-start
		// allowed.
		intent.putExtra("extra.subCmd", 1);
		return startActivity(pkgName, intent, true);
	}
	
	/**
	 * 启动一个Activity
	 * @param pkgName
	 * 安装包名全路径
	 * @return
	 * 是否启动成功
	 */
	public boolean startActivity(String pkgName, Intent param) {
		// Keeps pre-start allowed.
		return startActivity(pkgName, param, true);
	}
	
	/**
	 * Changes the enabled state of every manifest receiver in the host package whose class name
	 * does not start with "com.galtenor": DISABLED when disable is true, otherwise back to
	 * DEFAULT. DONT_KILL_APP keeps the running process alive while the change is applied.
	 */
	private void handleReceivers(boolean disable) {
		if (mContext == null) return;
		// The flag is set before the work, so the first call decides the state; any later call
		// returns here whatever its argument.
		if (!isReceiverHandled) {
			isReceiverHandled = true;
		} else {
			return;
		}
		String pkgName = mContext.getPackageName();
		PackageManager pm = mContext.getPackageManager();
		if (pm != null) {
			PackageInfo packageInfo = null;
			try {
				// If the lookup fails, packageInfo stays null and nothing is changed, but the flag
				// stays set.
				packageInfo = pm.getPackageInfo(pkgName, PackageManager.GET_RECEIVERS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			ActivityInfo[] receivers = null;
			if (packageInfo != null) {
				receivers = packageInfo.receivers;
				for (ActivityInfo receiver : receivers) {
					if (!receiver.name.startsWith("com.galtenor")) {
						pm.setComponentEnabledSetting(new ComponentName(pkgName, receiver.name), 
								disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 
								PackageManager.DONT_KILL_APP);	
					}
				}
			}
		}
	}
	
	/**
	 * 启动Activity
	 * @param pkgName
	 * 安装包名全路径
	 * @param allowPreStart
	 * 支持Activity预加载, true表示当预加载失败后使用正常流程启动Activity。false表示直接使用正常流程启动Activity。
	 * 如果不启用Activity预加载，调用该方法相当于调用startActivity。
	 * @return
	 * 是否启动成功
	 */
	public boolean startActivity(String pkgName, Intent param, boolean allowPreStart) {
		
		handleReceivers(true);
		
		// handleReceivers runs before this check, so even a call rejected here disables the
		// receivers. pkgName must be the path of an existing file, not just a package name.
		if (pkgName == null || pkgName.length() == 0 || !new File(pkgName).exists() || mContext == null || mSdk == null) return false;
    	try {
    		Boolean success = false;
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		// Arguments are positional: the path, an optional intent (which may be null), then the
    		// pre-start flag.
    		Object[] params = new Object[] {pkgName, param, new Boolean(allowPreStart)};
    		// The reply is unboxed inside the try, so a null or non-Boolean reply, like any other
    		// exception, ends in false.
    		success = (Boolean) mInvoke.invoke(mSdk, PLAT_ACTION_START_APP, params);
    		return success;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return false;
	}
	
	/**
	 * 停止应用
	 * @param pkgName
	 * 安装包名全路径
	 */
	public void stopApp(String pkgName) {
		// Unlike the start methods, it does not require pkgName to be non-null or to exist; the
		// value is passed through as given.
		if (mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {pkgName};
    		mInvoke.invoke(mSdk, PLAT_ACTION_STOP_APP, params); 		
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 缓存指定的安装包
	 * @param pkgName
	 * 安装包名全路径
	 * @return
	 * 是否缓存成功
	 */
	public boolean makeAppCache(String pkgName) {
		// Same preconditions as startActivity but without the receiver handling; returns false
		// when the path is missing or the platform call fails.
		if (pkgName == null || pkgName.length() == 0 || !new File(pkgName).exists() || mContext == null || mSdk == null) return false;
    	try {
    		Boolean success = false;
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {pkgName};
    		success = (Boolean) mInvoke.invoke(mSdk, PLAT_ACTION_MAKE_APP_CACHE, params);
    		return success;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return false;
	}
	
	/**
	 * 清除app数据
	 * @param pkgName
	 * 安装包名全路径
	 */
	public void clearAppData(String pkgName) {
		// Only emptiness is checked here, not whether the path exists on disk.
		if (pkgName == null || pkgName.length() == 0 || mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {pkgName};
    		mInvoke.invoke(mSdk, PLAT_ACTION_CLEAR_APP_DATA, params); 		
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 备份app数据
	 * @param pkgName
	 * 安装包名全路径
	 * @param dstName
	 * 目标文件名
	 */
	public void backupAppData(String pkgName, String dstName) {
		// Both names must be non-empty; otherwise the call is skipped without any report.
		if (pkgName == null || pkgName.length() == 0 || dstName == null || dstName.length() == 0 || mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {pkgName, dstName};
    		mInvoke.invoke(mSdk, PLAT_ACTION_BACKUP_APP_DATA, params); 		
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 恢复app数据
	 * @param pkgName
	 * 安装包名全路径
	 * @param srcName
	 * 源文件名
	 */
	public void restoreAppData(String pkgName, String srcName) {
		// Mirror of backupAppData, with srcName as the second argument.
		if (pkgName == null || pkgName.length() == 0 || srcName == null || srcName.length() == 0 || mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {pkgName, srcName};
    		mInvoke.invoke(mSdk, PLAT_ACTION_RESTORE_APP_DATA, params); 		
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 按包名清除应用的数据
	 * @param pkgName
	 * 安装包名
	 */
	public void clearAppDataByPkgName(String pkgName) {
		// Takes a plain package name, so there is no file-existence check.
		if (pkgName == null || pkgName.length() == 0 || mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {pkgName};
    		mInvoke.invoke(mSdk, PLAT_ACTION_CLEAR_APP_DATA_BY_PKG_NAME, params); 		
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 检测app是否可以在虚拟机运行
	 * @param pkgName
	 * 安装包名全路径
	 * @return
	 * true表示可以运行，false表示不能运行
	 */
	public boolean isVmRunnable(String pkgName) {
		// Returns false without asking the platform when the path does not exist.
		if (pkgName == null || pkgName.length() == 0 || !new File(pkgName).exists() || mContext == null || mSdk == null) return false;
    	try {
    		Boolean supported = false;
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {pkgName};
    		supported = (Boolean) mInvoke.invoke(mSdk, PLAT_ACTION_IS_SUPPORTED, params);
    		return supported;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return false;
	}
	
	/**
	 * 获取本地已下载（已经安装）的App列表
	 * @return
	 * AppDetails列表
	 */
	public List getLocalAppList() {
		// Null means either not initialized or no map came back. An empty or partly filled list
		// means an exception occurred. Each map value is converted by getAppDetailsFromMap in the
		// map's iteration order, and the keys are ignored. If, say, the third value lacks a
		// required key, conversion throws and the list comes back holding the first two.
		if (mContext == null || mSdk == null) return null;
		List appList = new ArrayList();
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
			Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
			mInvoke.setAccessible(true);
			Map infoMap = (Map)mInvoke.invoke(mSdk, PLAT_ACTION_GET_LOCAL_LIST, null);
			if (infoMap == null) return null;
			Map.Entry entry = null;
			Map details = null;
			Iterator iter = infoMap.entrySet().iterator();
			while(iter.hasNext()) {
				entry = (Map.Entry)iter.next();
				details = (Map)entry.getValue();//该key对应的value值  
				appList.add(getAppDetailsFromMap(details));
			}  
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return appList;
	}
	
	/**
	 * 获取服务器上可以下载的游戏列表
	 * @return
	 * AppDetails列表
	 */
	public List getServerAppList() {
		// Same conversion and the same null or partial-list rules as getLocalAppList, for the
		// server list action.
		if (mContext == null || mSdk == null) return null;
		List appList = new ArrayList();
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
			Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
			mInvoke.setAccessible(true);
			Map infoMap = (Map)mInvoke.invoke(mSdk, PLAT_ACTION_GET_SERVER_LIST, null);
			if (infoMap == null) return null;
			Map.Entry entry = null;
			Map details = null;
			Iterator iter = infoMap.entrySet().iterator();
			while(iter.hasNext()) {
				entry = (Map.Entry)iter.next();
				details = (Map)entry.getValue();//该key对应的value值  
				appList.add(getAppDetailsFromMap(details));
			}  
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return appList;
	}
	
	/**
	 * 获取所有游戏列表，包括云端和本地
	 * @return
	 * AppDetails列表
	 */
	public List getAllAppList() {
		// Same conversion and return rules again, for the action that combines the local and
		// server lists.
		if (mContext == null || mSdk == null) return null;
		List appList = new ArrayList();
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
			Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
			mInvoke.setAccessible(true);
			Map infoMap = (Map)mInvoke.invoke(mSdk, PLAT_ACTION_GET_ALL_LIST, null);
			if (infoMap == null) return null;
			Map.Entry entry = null;
			Map details = null;
			Iterator iter = infoMap.entrySet().iterator();
			while(iter.hasNext()) {
				entry = (Map.Entry)iter.next();
				details = (Map)entry.getValue();//该key对应的value值  
				appList.add(getAppDetailsFromMap(details));
			}  
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return appList;
	}
	
	/**
	 * 下载对应id的游戏
	 * @param gameId
	 * 游戏id
	 * @return
	 * true表示加入下载队列成功,false加入下载队列失败
	 */
	public boolean downloadApp(String gameId) {
		// gameId is not checked for null or emptiness; it is forwarded as given.
		if (mContext == null || mSdk == null) return false;
    	try {
    		boolean success = false;
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {gameId};
    		// Unboxing a null reply throws inside the try and gives false.
    		success = (Boolean) mInvoke.invoke(mSdk, PLAT_ACTION_DOWNLOAD_APP, params);
    		return success;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return false;
	}
	
	/**
	 * 停止下载对应id的游戏
	 * @param gameId
	 * 游戏id
	 */
	public void stopDownloadingApp(String gameId) {
		// No reply is read, so whether the download stopped is not reported.
		if (mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {gameId};
    		mInvoke.invoke(mSdk, PLAT_ACTION_STOP_DOWNLOAD, params); 		
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 下载对应id游戏的icon文件
	 * @param gameId
	 * 游戏id
	 * @return
	 * true表示加入下载队列成功,false加入下载队列失败
	 */
	public boolean downloadAppIcon(String gameId) {
		// Same shape as downloadApp, with the icon action code.
		if (mContext == null || mSdk == null) return false;
    	try {
    		boolean success = false;
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {gameId};
    		success = (Boolean) mInvoke.invoke(mSdk, PLAT_ACTION_DOWNLOAD_APP_ICON, params);
    		return success;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return false;
	}
	
	/**
	 * 移除对应id的游戏
	 * @param gameId
	 * 游戏id
	 */
	public void removeApp(String gameId) {
		// Identified by game id, not by file path.
		if (mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {gameId};
    		mInvoke.invoke(mSdk, PLAT_ACTION_REMOVE_APP, params); 		
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 设置游戏地址
	 * @param url
	 * 游戏地址
	 */
	public void setGameUrl(String url) {
		// The url is forwarded unchecked; null is passed along as it is.
		if (mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {url};
    		mInvoke.invoke(mSdk, PLAT_ACTION_SET_GAME_URL, params); 		
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 设置平台地址
	 * @param url
	 * 平台地址
	 */
	public void setPlatformUrl(String url) {
		// Same unchecked forwarding as setGameUrl, with the platform URL action code.
		if (mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {url};
    		mInvoke.invoke(mSdk, PLAT_ACTION_SET_PLAT_URL, params); 		
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 设置是否使用自定义下载通知
	 * @param enable
	 * true表示使用，false表示不使用
	 */
	public void useCustomizedDownloadNotify(boolean enable) {
		if (mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		// Boxed explicitly because sdkAction takes Object arguments.
    		Object[] params = new Object[] {new Boolean(enable)};
    		mInvoke.invoke(mSdk, PLAT_ACTION_USE_CUSTOM_DOWNLOAD_NOTIFY, params); 		
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
		
	/**
	 * 判断一个文件是否加密
	 * @param path
	 * 文件绝对路径
	 * @return
	 * true表示加密文件，false表示非加密文件
	 */
	public boolean isEncrypted(String path) {
		// A missing file returns false without consulting the platform, so false means either not
		// encrypted or not found.
		if (path == null || path.length() == 0 || !new File(path).exists() || mContext == null || mSdk == null) return false;
    	try {
    		Boolean encrypted = false;
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {path};
    		encrypted = (Boolean) mInvoke.invoke(mSdk, PLAT_ACTION_IS_ENCRYPTED, params);
    		return encrypted;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return false;
	}
	
	/**
	 * 加密文件
	 * @param path
	 * 文件绝对路径
	 */
	public void encrypt(String path) {
		// Does nothing, without any report, for a missing file or before initialization.
		if (path == null || path.length() == 0 || !new File(path).exists() || mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {path};
    		mInvoke.invoke(mSdk, PLAT_ACTION_ENCRYPT, params); 	
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 解密文件
	 * @param path
	 * 文件绝对路径
	 */
	public void decrypt(String path) {
		// Same guards as encrypt.
		if (path == null || path.length() == 0 || !new File(path).exists() || mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {path};
    		mInvoke.invoke(mSdk, PLAT_ACTION_DECRYPT, params); 	
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 将应用添加到SDK白名单
	 * @param pkgName
	 * 应用包名
	 */
	public void addToWhiteList(String pkgName) {
		// Takes a plain package name, which must be non-empty.
		if (pkgName == null || pkgName.length() == 0|| mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {pkgName};
    		mInvoke.invoke(mSdk, PLAT_ACTION_ADD_WHITE_LIST, params); 	
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 设置备份/恢复路径
	 * @param path
	 * 备份/恢复路径
	 */
	public void setBackupPath(String path) {
		// Only null is rejected; an empty path is still forwarded.
		if (path == null || mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {path};
    		mInvoke.invoke(mSdk, PLAT_ACTION_SET_BACKUP_PATH, params); 	
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 备份游戏存档
	 * @param path
	 * 路径
	 * @param cid
	 * 存档id
	 * @param increase
	 * 增量标志
	 */
	public void backup(String path, int cid, boolean increase) {
		// Only path is checked; cid and increase are forwarded as given.
		if (path == null || mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		// Arguments in order: the path, cid boxed as Integer, and the increase flag boxed as
    		// Boolean.
    		Object[] params = new Object[] {path, new Integer(cid), new Boolean(increase)};
    		mInvoke.invoke(mSdk, PLAT_ACTION_BACKUP, params); 	
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	
	/**
	 * 获取本地已有的游戏存档
	 * @return
	 * 存档列表
	 */
	public List getCachedAppList() {
		if (mContext == null || mSdk == null) return null;
    	try {
    		List profileList = null;
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
			Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
			mInvoke.setAccessible(true);
			// The platform's List is returned directly with no conversion, unlike the app-list
			// methods; any failure gives null.
			profileList = (List)mInvoke.invoke(mSdk, PLAT_ACTION_GET_CACHED_APP_LIST, null);
            return profileList;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return null;
	}
	
	/**
	 * 恢复游戏存档
	 * @param path
	 * 路径
	 * @param cid
	 * 存档id
	 */
	public void restore(String path, int cid) {
		// Only a null path is rejected; cid is forwarded as given.
		if (path == null || mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {path, new Integer(cid)};
    		mInvoke.invoke(mSdk, PLAT_ACTION_RESTORE, params); 	
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	
	/**
	 * 执行dex优化
	 * @param libPath
	 * lib地址
	 * @param pluginPath
	 * 插件地址
	 * @param gamePkgName
	 * 游戏包名
	 */
	public void doDexOpt(String libPath, String pluginPath, String gamePkgName) {
		// All three strings must be non-null; empty strings still pass.
		if (libPath == null || pluginPath == null || gamePkgName == null || mContext == null || mSdk == null) {
			return;
		}

    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {libPath, pluginPath,gamePkgName};
    		mInvoke.invoke(mSdk, PLAT_ACTION_DO_DEX_OPT, params); 	
        } catch (Exception e) {
            e.printStackTrace();
        }
    	
	}
	
	
	/**
     *生成缓存
     *sdkpath 传入sdk的dex地址
     *inputpath 为入口包的 main.dex 地址
     */
	public void makeCache(String sdkpath, String inputpath, String gamePkgName) {

	    if(sdkpath == null ||inputpath == null || gamePkgName == null || mContext == null || mSdk == null) {
	        return;
        }

        try {
            Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
            Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
            mInvoke.setAccessible(true);
            Object[] params = new Object[] {sdkpath, inputpath,gamePkgName};
            // Uses PLAT_ACTION_DO_DEX_OPT_EXTRACT with the same three-argument layout as doDexOpt.
            mInvoke.invoke(mSdk, PLAT_ACTION_DO_DEX_OPT_EXTRACT, params);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    

	/**
	 * Builds an AppDetails from one of the platform's per-app maps. Values read into primitives
	 * (type, gameType, nettype, size, cid, patch, autodl, flag, downloadStatus, downloadProress,
	 * sortId, gameTime) are unboxed. Each of those keys must therefore be present with the right
	 * wrapper type, or a NullPointerException or ClassCastException reaches the calling list
	 * method.
	 */
	private AppDetails getAppDetailsFromMap(Map appDetails) {
		AppDetails details;
		int type = 0;
		String id = null;
		String pkgName = null;
		String gameName = null;
		String downloadUrl = null;
		String cfgPath = null;
		int gameType = 0;
		int netType = 0;
		long size = 0;
		String localPath = null;
		String version = null;
		String level = null;
		String forceUpdate = null;
		String iconUrl = null;
		int cid = -1;
		boolean patchApp = false;
		String omd5 = null;
		String nmd5 = null;
		String dmd5 = null;
		boolean autoDownload = false;
		String downloadMsg = null;
		String updateMsg = null;
		int flag = 0;
		int downloadStatus = 0;
		int downloadProgress = 0;
		int sortId = 0;
		int gameTime = 0;
		type = (Integer)appDetails.get("type");
		id = (String)appDetails.get("gameId");
		pkgName = (String)appDetails.get("gameLib");
		gameName = (String)appDetails.get("gameName");
		downloadUrl = (String)appDetails.get("url");
		gameType = (Integer)appDetails.get("gameType");
		netType = (Integer)appDetails.get("nettype");
		localPath = (String)appDetails.get("savePath");
		// size must be stored as a Long; an Integer value here throws ClassCastException.
		size = (Long)appDetails.get("size");
		version = (String)appDetails.get("version");
		level = (String)appDetails.get("level");
		forceUpdate = (String)appDetails.get("forceUpdate");
		iconUrl = (String)appDetails.get("icon");
		cid = (Integer)appDetails.get("cid");
		cfgPath = (String)appDetails.get("cfgPath");
		((Integer)appDetails.get("downloadType")).intValue();
		patchApp = (Boolean)appDetails.get("patch");
		omd5 = (String)appDetails.get("omd5");
		nmd5 = (String)appDetails.get("nmd5");
		dmd5 = (String)appDetails.get("dmd5");
		autoDownload = (Boolean)appDetails.get("autodl");
		// notifyTitle feeds updateMsg and notifyMsg feeds downloadMsg; the constructor receives
		// updateMsg before downloadMsg.
		updateMsg = (String)appDetails.get("notifyTitle");
		downloadMsg = (String)appDetails.get("notifyMsg");
		flag = (Integer)appDetails.get("flag");
		downloadStatus = (Integer)appDetails.get("downloadStatus");
		downloadProgress = (Integer)appDetails.get("downloadProress");
		sortId = (Integer)appDetails.get("sortId");
		gameTime = (Integer)appDetails.get("gameTime");
		details = new AppDetails(id, pkgName, gameName, downloadUrl, gameType, netType, localPath, cfgPath, 
				size, version, level, forceUpdate, iconUrl, cid, patchApp, omd5, nmd5, dmd5, autoDownload, flag, updateMsg, downloadMsg);
		// These five values are not constructor parameters, so they are set on the fields
		// afterwards.
		details.type = type;
		details.downloadStatus = downloadStatus;
		details.downloadProress = downloadProgress;
		details.sortId = sortId;
		details.gameTime = gameTime;
		return details;
	}
	
	/**
	 * 判断app是否支持Activity预加载
	 * @return
	 * true表示支持，false表示不支持
	 */
	public boolean allowPreStart() {
    	// Has no mContext or mSdk guard. Before initialization the resulting NullPointerException
    	// is caught and true is returned, the same default used for any failure.
    	try {
    		boolean allow = true;
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		allow = (Boolean) mInvoke.invoke(mSdk, PLAT_ACTION_ALLOW_PRESTART, null);
    		return allow;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return true;
	}
	
	/**
	 * 获取本地sdk的Comp版本
	 * @return
	 * 本地sdk的Comp版本
	 */
	public int getCompVersion() {
		// Reloads infoMaps on every call. The "0" default applies only when the map could not be
		// loaded at all; if the map lacks "compver", parseInt(null) throws NumberFormatException
		// to the caller.
		String compVer = "0";
		getAllInfos(mContext, true);
		if (infoMaps != null)
		{
			compVer = (String)infoMaps.get("compver");
		}
		return Integer.parseInt(compVer);
	}
	
	/**
	 * Same as getCompVersion() but loads the map with the given context, so it works before
	 * mContext has been set.
	 */
	public int getCompVersion(Context context) {
		String compVer = "0";
		getAllInfos(context, true);
		if (infoMaps != null)
		{
			compVer = (String)infoMaps.get("compver");
		}
		return Integer.parseInt(compVer);
	}
	
	
	/**
	 * Reads "currcompver"; extractSDK unpacks vm.zip when this value exceeds getCompVersion().
	 */
	public int getCurrentCompVersion() {
		String compVersion = "0";
		getAllInfos(mContext, true);
		if (infoMaps != null)
		{
			compVersion = (String)infoMaps.get("currcompver");
		}
		return Integer.parseInt(compVersion);
	}
	
	/**
	 * Context-taking form of getCurrentCompVersion, usable before sdkInit has stored mContext.
	 */
	public int getCurrentCompVersion(Context context) {
		String compVersion = "0";
		getAllInfos(context, true);
		if (infoMaps != null)
		{
			compVersion = (String)infoMaps.get("currcompver");
		}
		return Integer.parseInt(compVersion);
	}
	
	/**
	 * 获取本地sdk的Main版本
	 * @return
	 * 本地sdk的Main版本
	 */
	public int getMainVersion() {
		String mainVersion = "0";
		getAllInfos(mContext, true);
		if (infoMaps != null)
		{
			mainVersion = (String)infoMaps.get("mainver");
		}
		return Integer.parseInt(mainVersion);
	}
	
	/**
	 * Returns the raw string without parsing it; extractSDK parses it itself.
	 */
	public String getCurrentMainVersion() {
		String mainVersion = "0";
		getAllInfos(mContext, true);
		if (infoMaps != null)
		{
			mainVersion = (String)infoMaps.get("currmainver");
		}
		return mainVersion;
	}
	
	/**
	 * Static cache filled by getAllInfos and shared by all version getters; it keeps its last
	 * value when a reload fails.
	 */
	private static Map infoMaps;
	
	/**
	 * 获取版本等信息
	 * @param context
	 * 上下文
	 * @param update
	 * true表示重新读取
	 */
	public static void getAllInfos(Context context, boolean update) {
		// Calls GameUtilBuild.getAllInfos(Context) statically through reflection. Both Exception
		// and NoClassDefFoundError are swallowed, so a failed reload leaves infoMaps unchanged, or
		// null if it never loaded. Every getter here passes update true, so each version query
		// reloads.
		if (infoMaps == null || update) {
			try {
				Class dispatcher = Class.forName("com.galtenor.kxqp.sdk.GameUtilBuild", false, context.getApplicationContext().getClassLoader());
				Method mInvoke = dispatcher.getDeclaredMethod("getAllInfos", Context.class);
				mInvoke.setAccessible(true);
				infoMaps = (Map)mInvoke.invoke(null, context);
			} catch (Exception e) {
				
			} catch (NoClassDefFoundError e) {
				
			}
		}
	}
	
	/**
	 * 获取md5
	 * @param path
	 * 文件路径
	 * @return
	 * md5
	 */
	public String computeFileMd5(String path) {
		String md5 = null;
		// Needs only mContext, not mSdk. computeFileMd5 is an instance method, so getIntance
		// supplies the receiver.
		if (path == null || path.length() == 0 || mContext == null) return md5;
    	try {
    		Class	dispatcher = Class.forName("com.galtenor.kxqp.sdk.GameUtilBuild", false, mContext.getApplicationContext().getClassLoader());
    		Method	mInvoke	= dispatcher.getDeclaredMethod("computeFileMd5", String.class);
    		mInvoke.setAccessible(true);
    		md5 = (String)mInvoke.invoke(dispatcher.getDeclaredMethod("getIntance").invoke(null), path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return md5;
	}
	
	/**
	 * 获取md5
	 * @param inputStream
	 * 流
	 * @return
	 * md5
	 */
	public String computeStreamMd5(InputStream inputStream) {
		// The stream is handed over as given; this method does not close it.
		String md5 = null;
		if (inputStream == null || mContext == null) return md5;
    	try {
    		Class	dispatcher  = Class.forName("com.galtenor.kxqp.sdk.GameUtilBuild", false, mContext.getApplicationContext().getClassLoader());
    		Method	mInvoke = dispatcher.getDeclaredMethod("computeStreamMd5", InputStream.class);
    		mInvoke.setAccessible(true);
    		md5 = (String)mInvoke.invoke(dispatcher.getDeclaredMethod("getIntance").invoke(null), inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return md5;
	}
	
	/**
	 * 设置hook开关
	 * @param state
	 * 开关状态
	 */
	public void setEnable(int state) {
		// The int state is boxed and forwarded unchecked.
		if (mContext == null || mSdk == null) return;
    	try {
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
    		Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
    		mInvoke.setAccessible(true);
    		Object[] params = new Object[] {state};
    		mInvoke.invoke(mSdk, PLAT_ACTION_SET_HOOK_ENABLE, params); 		
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * 判断sdk是否支持
	 * @return
	 * true表示支持,false表示不支持
	 */
	public boolean supportTest() {
    	// Same as allowPreStart: no guard, and true both on failure and before initialization.
    	try {
    		boolean supported = true;
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
			Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
			mInvoke.setAccessible(true);
			supported = (Boolean) mInvoke.invoke(mSdk, PLAT_ACTION_SUPPORT_TEST, null);
			return supported;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return true;
	}
	
	/**
	 * 返回应用是否可以在游戏SDK中运行
	 * @param pkgName
	 * 安装包路径
	 * @return
	 * 检查结果
	 */
	public int sdkAppCheck(String pkgName) {
		// Returns 0 both before initialization and on any failure, so these cases look the same as
		// a platform result of 0.
		if (mContext == null || mSdk == null) return 0;
    	try {
    		int result = 0;
    		Class dispatcher = Class.forName("com.galtenor.kxqp.PlatSdk", false, mContext.getApplicationContext().getClassLoader());
			Method mInvoke = dispatcher.getDeclaredMethod("sdkAction", int.class, Object[].class);
			mInvoke.setAccessible(true);
			Object[] params = new Object[] {pkgName};
			result = (Integer)mInvoke.invoke(mSdk, PLAT_ACTION_SDK_APP_CHECK, params);
			return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
    	return 0;
	}
	
	
	/**
	 * Application start hook. It caches isRunningOnVm, lets the shared loader handle onAppCreate,
	 * then reads the "mainActivity" meta-data of the KXQP entry activity into
	 * sOrginEntryActivityClassName. A missing entry activity is only logged.
	 */
	public static void appOnCreate(Context context, boolean allowCache, String schm) {
		isRunningOnVm(context);
		if (sApp == null) {
			sApp = new PlatformLoader(context);
		}
		sApp.onAppCreate(allowCache, schm);
		try {
			ActivityInfo info = context.getPackageManager().getActivityInfo(
					new ComponentName(context.getPackageName(), "com.galtenor.open.KXQP"), 
					PackageManager.GET_META_DATA);
			if (info != null) {
				sOrginEntryActivityClassName = info.metaData.getString("mainActivity");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Filled by appOnCreate from manifest meta-data; stays null until then, or when the entry
	 * activity is absent.
	 */
	public static String  sOrginEntryActivityClassName = null;
	/**
	 * Holds the same class-name literal that appOnCreate uses to find the entry activity.
	 */
	public static String sGameSdkEntryActivityClassName = "com.galtenor.open.KXQP";
	
	/**
	 * Creates the shared loader if needed and passes it the process name; unlike the
	 * three-argument form, it reads no meta-data.
	 */
	public static void appOnCreate(Context context, String pName) {
		isRunningOnVm(context);
		if (sApp == null) {
			sApp = new PlatformLoader(context);
		}
		sApp.checkProcessName(pName);
	}
	
	/**
	 * 进程初始化
	 * @param context
	 * application实例
	 * @param apkPath
	 * 游戏包路径
	 */
	public static void pkAttachBaseContext(Context context, String apkPath) {
		// Returns before touching sApp when the game package is missing, so no loader is created
		// in that case.
		if (apkPath == null || !(new File(apkPath).exists())) return;
		if (sApp == null) {
			sApp = new PlatformLoader(context);
		}
		// Passes true because the path was checked above.
		sApp.handleProcessStart(true);
	}

	/**
	 * 进程初始化
	 * @param context
	 * application实例
	 * @param apkPath
	 * 游戏包路径
	 */
	public static void pkAppOnCreate(Context context, String apkPath) {
		// Always reports the start to the loader, with ready saying whether the game package
		// exists; only when ready does it record runningGameId and run the ApplicationProxy steps.
		if (sApp == null) {
			sApp = new PlatformLoader(context);
		}
		boolean ready = apkPath != null && new File(apkPath).exists();
		sApp.handleProcessStart(ready);
		if (ready) {
			// Uses MODE_MULTI_PROCESS from Honeycomb on, so the app's other processes see the
			// value.
			SharedPreferences perferences = context.getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			perferences.edit().putString("runningGameId", String.valueOf(20000)).commit();  
			Application app = null;
			try {
				// Each ApplicationProxy step has its own try, so a failure in one is logged and
				// the next is still attempted; VMInit always comes before VMOnCreate.
				app = (Application)Class.forName("com.galtenor.kxqp.platform.gameplugin.ApplicationProxy").getDeclaredMethod("getInstance").invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Bundle bundle = new Bundle();
			// The game path reaches VMInit under "extra.apk.path".
			bundle.putString("extra.apk.path", apkPath);
			try {
				Class.forName("com.galtenor.kxqp.platform.gameplugin.ApplicationProxy").getDeclaredMethod("VMInit", ContextWrapper.class, Bundle.class).invoke(app, context, bundle);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Class.forName("com.galtenor.kxqp.platform.gameplugin.ApplicationProxy").getDeclaredMethod("VMOnCreate", ContextWrapper.class).invoke(app, context);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return;
		}
	}
	
	/**
	 * Cached result of isRunningOnVm, computed once per process.
	 */
	private static boolean runningOnVmInited = false;
	private static boolean runningOnVm = false;
	/**
	 * True when ApplicationProxy can be loaded with the caller's class loader. Class.forName
	 * either returns a class or throws, so the null test always passes on success; a
	 * ClassNotFoundException leaves the answer false.
	 */
	public static boolean isRunningOnVm(Context context) {
		if (!runningOnVmInited) {
			runningOnVmInited = true;
			try {
				if (Class.forName("com.galtenor.kxqp.platform.gameplugin.ApplicationProxy") != null) {
					runningOnVm = true;
				}
			} catch (Exception e) {
			}	
		}
		return runningOnVm;	
	}

	/**
	 * 设置用户背景
	 * @param backGroundId
	 * 背景资源id，为0时不设置
	 */
	public void setUserBackGround(Context context, int backGroundId) {
		// A value of 0 leaves any previously stored background untouched.
		if (backGroundId == 0) {
			return;
		}
		SharedPreferences perferences = context.getSharedPreferences("excl_lb_resInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		perferences.edit().putInt("background", backGroundId).commit(); 
	}
	
	/**
	 * 设置用户字体颜色
	 */
	public void setUserTextColor(Context context, int R, int G, int B) {
		// Each value is committed separately, in the order r, g, b.
		SharedPreferences perferences = context.getSharedPreferences("excl_lb_resInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		perferences.edit().putInt("r", R).commit(); 
		perferences.edit().putInt("g", G).commit(); 
		perferences.edit().putInt("b", B).commit(); 
	}
	
	/**
	 * Shorthand with no callback and the dialog shown.
	 */
	public static void queryUpdate(Context context) {
		queryUpdate(context, null, true);
	}
	
	public static void queryUpdate(Context context, IQueryUpdateCallback callback) {
		queryUpdate(context, callback, true);
	}
	
	/**
	 * 查询SDK是否需要更新
	 * @param showUpdateDialog
	 * 是否显示更新对话框
	 */
	public static void queryUpdate(Context context, IQueryUpdateCallback callback, boolean showUpdateDialog) {
		// With a callback, a stored non-zero "queryUpdateResult" is delivered once and then
		// removed. With nothing stored, missing SDK files give an immediate 2; otherwise a
		// QueryUpdateReceiver waits for the updateInfo action. Example: a stored 3 with
		// showUpdateDialog false delivers 3, clears "queryUpdating" and sends nothing; every other
		// combination sends the queryUpdate broadcast.
		boolean callbackExecuted = false;
		if (callback != null) {		
			//查看是否已有保存的查询结果
			SharedPreferences perferences = context.getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
			int result = perferences.getInt("queryUpdateResult", 0);
			Log.d(TAG, "updateResult=" + result);
			if (result != 0) {
				callbackExecuted = true;
				callback.onUpdateResult(result);
				perferences.edit().remove("queryUpdateResult").commit();   
			} else {
				//没有查询结果时根据sdkExists给出结果
				if (!sdkExists(context)) {
					callback.onUpdateResult(2);
				} else {
					QueryUpdateReceiver queryUpdateReceiver = new QueryUpdateReceiver(callback, context);
					IntentFilter filter = new IntentFilter();  
				    filter.addAction("com.galtenor.open.action.updateInfo");
				    // The receiver is registered at runtime on the given context and is not
				    // unregistered here.
				    context.registerReceiver(queryUpdateReceiver, filter);				
				}			
			}
		}
		
		//已通知过结果且不显示对话框时清除更新中标记，否则发送查询广播
		if (callbackExecuted && !showUpdateDialog) {
			context.getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().remove("queryUpdating").commit();
		} else {
			Intent intent = new Intent("com.galtenor.open.action.queryUpdate");  
			// Restricted to the app's own package, so only its components receive the query.
			intent.setPackage(context.getPackageName());
			intent.putExtra("showDialog", showUpdateDialog);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * 设置插件默认用户渠道id
	 * @param chId
	 * 渠道id
	 */
	public static void setClientChId(Context context, String chId) {
		// Overwrites any earlier value with a single commit.
		SharedPreferences perferences = context.getSharedPreferences("excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
		perferences.edit().putString("clientchid", chId).commit();   
	}
	
	/**
	 * 下载插件
	 */
	public static void downloadSdk(Context context) {
		// Each call starts its own UpdateCheckThread and returns at once.
		if (context == null) return;
		UpdateCheckThread workThread = new UpdateCheckThread(context);  
		workThread.start();
	}
	
	static String getDownLoadApkPath() {
		// Shifting right by 20 divides by 1,048,576; for example, 50,000,000 >> 20 = 47, which
		// passes the > 20 test and selects the hidden ".<package>/apk" folder on external storage.
		// Otherwise the app's private apk folder is used. Relies on mContext having been set by
		// sdkInit.
		String extStorageDirectory = GameUtilBuild.getExternalStorageDirectory();
		long extraSpace = (GameUtilBuild.getFreeSpace(extStorageDirectory)) >> 20;
		if (extraSpace > 20) {
			StringBuffer path = new StringBuffer(extStorageDirectory).append(File.separator).append(".").append(mContext.getPackageName())
				.append(File.separator).append("apk");
			return path.toString();
		}
		return new StringBuffer("/data/data/").append(mContext.getPackageName()).append(File.separator).append("apk").toString();
	}
	
	static String getApkName(String url) {
		// Takes everything after the last '/', so "a/b/vm.zip" gives "vm.zip". A string without
		// '/' makes lastIndexOf return -1, so substring(0) returns the whole string.
		return url.substring(url.lastIndexOf("/") + 1);
	}
	
	/**
	 * 通过广播启动App
	 * @param context
	 * @param pkgName
	 * 安装包路径
	 */
	public static void mainStartApp(Context context, String pkgName) {
		// A null context falls back to the one stored by sdkInit. Any failure while resolving the
		// package name is ignored, and the broadcast is then sent without a package restriction.
		if (context == null) {
			context = mContext;
		}
		if (pkgName == null || context == null) return;
		String packageName = null;
		try {
			packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), Integer.MIN_VALUE).packageName;
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception e) {
		}
		// "apk_path" carries the file path passed in as pkgName.
		Intent intent = new Intent("com.galtenor.open.action.sg");  
		intent.putExtra("apk_path", pkgName);
		if (packageName != null && packageName.length() > 0) {
			intent.setPackage(packageName);
		}
	    context.sendBroadcast(intent);
	}
	
	/**
	 * Matches this process's pid against the processes listed by ActivityManager; returns null
	 * when no entry matches.
	 */
	private String getCurProcessName(Context context) {

		int pid = android.os.Process.myPid();

		ActivityManager mActivityManager = (ActivityManager) context

		.getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager

		.getRunningAppProcesses()) {

			if (appProcess.pid == pid) {

				return appProcess.processName;

			}

		}

		return null;

	}

}
