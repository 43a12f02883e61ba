/*
 * Wraps a host Activity (kxqp) and runs a game launcher's lifecycle on its behalf. onCreate
 * decides whether this is a pass-through start: wx extras, a VM run, or a crash restart. Otherwise
 * it checks the extracted component against the channel id and the apk timestamp, starts
 * extraction and registers the download and bind receivers. onResume starts a ResumeThread once,
 * and later resumes post finish or pause runnables on the shared handler. handleMessage turns
 * numbered messages into dialogs, progress updates and service starts. onDestroy either pre-starts
 * the game through GameSdk or starts the version-check service. State passes between these steps
 * and other processes through several SharedPreferences files.
 */
package com.galtenor.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galtenor.kxqp.sdk.GameSdk;
import com.galtenor.open.platform.NextChapter;
import com.galtenor.open.platform.DialogBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * 主要代码
 */
public class LBMain implements Parcelable {
	/**
	 * Host activity that every context-style delegate near the end of the class forwards to; it
	 * must be set through setActivity before any lifecycle method or dialog helper runs.
	 */
	Activity kxqp = null;
	/**
	 * Obtained and initialised in onCreate just before the selfKill check, so it is still unset
	 * when onCreate returned early for the wx, VM or crash modes.
	 */
	private GameSdk gameSdk;

	/**
	 * Set the instance of KXQP.
	 * 
	 * @param activity
	 * 		  KXQP instance.
	 */
	public void setActivity(Activity activity) {
		kxqp = activity;
	}

	/**
	 * the progress dialog display the loading 
	 */
	private ProgressDialog progressDlg = null;
	
	/**
	 * remind the user to setup the network
	 */
	private AlertDialog networkWarning = null;

	private final String TAG = "KXQP";
	// 是否推荐强制更新
	boolean isNeedUpdate = false;

	private static final boolean DEBUG = false;

	/**
	 * Recreated by each downLoadNewApk call; handleMessage case 11 updates it only while it is
	 * showing.
	 */
	ProgressDialog downloadProgress = null;
	Dialog downloadDialog = null;
	/**
	 * The dialog fields below are built lazily on first use and then reshown, except where a
	 * method notes otherwise.
	 */
	Dialog exitDialog = null;
	private Dialog downLoadResDialog = null;
	private Toast toast = null;
	private Dialog notEnoughSpaceDialog = null;
	private Dialog notEnoughSpaceErrorDialog = null;
	private Dialog errorQuitDialog = null;

	/**
	 * Static, so one download-service binding is shared by every LBMain instance; bindBG creates
	 * it only when null and unbindBG clears it together with ids.
	 */
	private static ServiceConnection mDownloadSrvConn = null;
	static IDownloadComponent ids = null;
	public static final Object querySync = new Object();

	private static final String ACTION_APP_STATE = "com.galtenor.open.action.appstate";

	static FileDeleteObserver resDirObserver = null;
	static FileDeleteObserver componentJarObserver = null;

	UpdateInfo updateInfo;

	/**
	 * Guards onResume so that ResumeThread (or the VM start) happens once per instance; it
	 * survives recreation through writeToParcel and the Parcel constructor.
	 */
	private boolean started = false;
	/**
	 * Set by onSaveInstanceState and also parcelled; together with mStatePaused it makes a later
	 * onResume finish after 200 ms instead of 10 s.
	 */
	private boolean mStateSaved = false;
	boolean mStatePaused = false;
	final VersionManager vm = VersionManager.getInstance();
	/**
	 * Both receivers are registered in onCreate and unregistered in onDestroy; the early-exit
	 * modes skip both steps.
	 */
	private BroadcastReceiver bgReceiver = new BindActionReceiver(this);
	private BroadcastReceiver receiver = new DownloadReceiver(this);
	private Thread mProgressThread = null;
	/**
	 * Set by message 23 so the loading-progress worker can stop.
	 */
	boolean stopProgress = false;
	TextView firstText = null;
	ProgressBar firstProgressBar = null;
	/**
	 * Default bar length; showLoadingProgress replaces it with the progress bar's real maximum
	 * before case 22 scales percentages by it.
	 */
	private int totalFirstProgress = 300;
	int iCount = 0;
	/**
	 * Replaced by 8 on a first start or 4 otherwise when showLoadingProgress runs.
	 */
	int FIRST_READY_TIME = 30;
	/**
	 * The three flags below are decided at the top of onCreate; onResume, onPause,
	 * onSaveInstanceState and onDestroy test them first and take a short path when any is set.
	 */
	private boolean runOnVm = false;
	private boolean backFromWx = false;
	private boolean thirdCrashed = false;
	/**
	 * Starts false; when true, onCreate clears the overlay keys and extracts the overlay resources
	 * into the external or internal plugin directory.
	 */
	boolean enableOverlay = false;
	/**
	 * Must be supplied through setHandler before onResume, onPause or onSaveInstanceState, which
	 * all post runnables on it.
	 */
	Handler handler = null;
	private final String INFO_SEPERATOR = ";";

	/**
	 * Hands the same handler to the GameUtil singleton, so messages GameUtil sends (such as the
	 * back-key message from onKeyDown) and this class's runnables share one queue.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
		GameUtil.getIntance().setHandler(handler);
	}

	/** Called when the activity is first created. */
	protected void onCreate(Bundle savedInstanceState) {

		GameUtil gu = GameUtil.getIntance();

		Log.d(TAG, "onCreate starts here savedInstanceState="
				+ savedInstanceState + ", kxqp=" + kxqp);

		// 由微信切回, 交由主入口直接处理
		backFromWx = startedByWx();
		if (backFromWx) {
			Log.d(TAG, "back from wx");
			return;
		}

		// On a VM run no setup happens here; onResume starts the main activity once.
		runOnVm = GameSdk.isRunningOnVm(kxqp);
		if (runOnVm) {
			Log.d(TAG, "runOnVm=" + runOnVm);
			return;
		}

		// A crash restart skips setup as well; every onResume then starts the main activity
		// directly.
		thirdCrashed = getIntent().getBooleanExtra("thirdcrashed", false);
		if (thirdCrashed) {
			Log.d(TAG, "app crashed, restart old");
			return;
		}

		String sourceDir = getApplicationInfo().sourceDir;

		// Honeycomb and later use MODE_MULTI_PROCESS so values written by other processes are
		// reread; older releases fall back to MODE_PRIVATE. This file holds resExtracted,
		// components, gid, lastVersion, firstStartOpen and extractdone.
		final SharedPreferences spExtractInfo = getSharedPreferences(
				"excl_lb_extractInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE
						: Activity.MODE_MULTI_PROCESS);
		final SharedPreferences sp = getSharedPreferences(
				"excl_lb_gameInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE
						: Activity.MODE_MULTI_PROCESS);

		// Both actions derive from the package name, e.g. package a.b gives a.b.action.bindreq and
		// a.b.action.unbindreq, and feed bgReceiver's filter.
		final String BIND_INTENT_FILTER = getPackageName() + ".action.bindreq";
		final String UNBIND_INTENT_FILTER = getPackageName()
				+ ".action.unbindreq";

		// 获取GameSdk单例模式实例并初始化
		gameSdk = GameSdk.getInstance();
		gameSdk.sdkInit(getApplicationContext());

		// selfKill is read and reset at once, so it affects only this one creation; quitApp sets
		// it. A fresh start or a self-kill reports CREATE and clears runningGameId, while a
		// restore with saved state keeps both.
		boolean selfKill = sp.getBoolean("selfKill", false);
		sp.edit().putBoolean("selfKill", false).commit();
		if (selfKill || savedInstanceState == null) {
			notifyState(GameSdk.ACTIVITY_STATE_TYPE_CREATE);
			sp.edit().remove("runningGameId")
					.commit();
		}
		gu.setContext(kxqp);
		
		// VersionManager must be initialised before parseLocalConfig and isConveying are used
		// below.
		vm.init(kxqp);
		
		// the prompt's quit choice (PromptActivity.quitApp) starts the launcher only to end it
		if (getIntent().getBooleanExtra("quit", false)) {
			finish();
			return;
		}
		
		// Removes downloaded apks numbered at or below the installed version name and the legacy
		// directories, before any new download starts.
		checkOldApkAndDelete();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The finished, progress and error broadcasts from the download service are handled by
		// DownloadReceiver.
		IntentFilter dlFilter = new IntentFilter();
		dlFilter.addAction("com.galtenor.open.download.finished");
		dlFilter.addAction("com.galtenor.open.download.progress");
		dlFilter.addAction("com.galtenor.open.download.error");
		registerReceiver(receiver, dlFilter);

		IntentFilter bgfilter = new IntentFilter();
		bgfilter.addAction(BIND_INTENT_FILTER);
		bgfilter.addAction(UNBIND_INTENT_FILTER);
		registerReceiver(bgReceiver, bgfilter);

		// A missing key means first run; the flag is cleared right away, and lastVersion is seeded
		// with the apk file's modification time in milliseconds so the later timestamp check does
		// not treat the first run as an upgrade.
		boolean bFirst = spExtractInfo.getBoolean("firstStartOpen", true);
		gu.setFirstStart(bFirst);
		if (bFirst) {
			spExtractInfo.edit().putBoolean("firstStartOpen", false).commit();
			String strLastTime = String.valueOf((new File(
					getApplicationContext().getPackageResourcePath()))
					.lastModified());
			spExtractInfo.edit().putString("lastVersion", strLastTime).commit();
		}

		// 检查第3方配置状态
		String extractPath = spExtractInfo.getString("resExtracted", null);
		String filename = spExtractInfo.getString("components", "");
		ComponentConfig localDetail = null;

		// While conveying, the cleanup below still deletes files but keeps the extraction keys.
		final boolean isCovey = vm.isConveying();
		Log.d(TAG, "onCreate isCovey=" + isCovey + " resExtracted=" + extractPath + ", filename=" + filename + " cfg exists="
				+ new File(extractPath + "3rd/config/" + filename).exists() + " apk exists="
				+ new File(extractPath + "3rd/jar/" + filename.replaceAll(".cfg", ".jar")).exists() + " ready exists="
				+ new File(extractPath + "3rd/ready/jar/" + filename.replaceAll(".cfg", ".jar")).exists());
		if (extractPath != null && filename != null && new File(extractPath + "3rd/config/" + filename).exists()) {
			localDetail = vm.parseLocalConfig(extractPath + "3rd/config/" + filename);
		}
		
		// 检查包内渠道号
		String inapkChId = gu.getApkMainCh() + "" + gu.getApkSubCh();
		String savedChId = gu.getSavedChId();
		
		Log.d(TAG, "inapkChId=" + inapkChId + ", savedChId=" + savedChId + ", detail" + localDetail);
		
		// 组件包缺失或渠道号不一致时, 删除组件包和缓存
		if (localDetail == null || localDetail.savePath == null || !new File(localDetail.savePath).exists() ||
				(savedChId != null && !inapkChId.equals(savedChId))) {
		
			// A stored update of type apk is dropped and its preference removed so the update info
			// is fetched again after the component is discarded.
			updateInfo = getUpdateInfo();
			if (updateInfo != null && updateInfo.type.equals("apk")) {
				Log.d(TAG, "need refetch updateInfo");
				final SharedPreferences spUpdateInfo = getSharedPreferences(
						"excl_lb_updateInfo", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE
								: Activity.MODE_MULTI_PROCESS);
				spUpdateInfo.edit().remove("updateInfoOpen").commit();
				updateInfo = null;
			}
			
			if (extractPath != null) {

				// File.delete reports failure by returning false, so the catch only covers
				// exceptions raised while building the paths or deleting.
				try {

					// 删除配置和组件包
					new File(extractPath + "3rd/config/" + filename).delete();
					if (localDetail != null && localDetail.savePath != null) {
						new File(localDetail.savePath).delete();

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if (!isCovey) {
				SharedPreferences.Editor editor = spExtractInfo.edit();
				editor.remove("resExtracted");
				editor.remove("components");
				editor.remove("gid");
				editor.commit();
			}
			
			//更新渠道.
			if (savedChId != null && !inapkChId.equals(savedChId)) {
				gu.saveChId();
			}
		}
		
		// Compares the apk file's modification time as text; a reinstall changes it, clearing the
		// extraction keys so the bundled component is extracted again just below.
		String lastVerName = spExtractInfo.getString("lastVersion", null);
		String curVerName = String.valueOf((new File(getApplicationContext().getPackageResourcePath()))
				.lastModified());
		Log.d(TAG, "lastVersion:" + lastVerName + "lastTime:" + curVerName);
		if (curVerName != null && !curVerName.equals(lastVerName)) {
			Log.d(TAG, "install new version");
			// update version info
			spExtractInfo.edit().putString("lastVersion", curVerName).commit();
			// 更新后，之前的第3方相关配置和资源要清除
			SharedPreferences.Editor editor = spExtractInfo.edit();
			editor.remove("resExtracted");
			editor.remove("components");
			editor.remove("gid");
			editor.commit();
		}

		// nothing extracted yet: extract the component bundled in the apk
		if (spExtractInfo.getString("resExtracted", null) == null && !gu.isExtracting()) {
			gu.extracting = true;
			new ExtractTask(gu, "3rd", sourceDir, vm.getDefaultDir() + "game_res/").start();
		}
		// The loading screen also appears for an extraction started by an earlier instance; bFirst
		// picks the first-start text and the longer ready time.
		if (gu.isExtracting()) {
			showLoadingProgress(bFirst);
		}

		if (enableOverlay) {
			spExtractInfo.edit().remove("overlay_id").commit();
			spExtractInfo.edit().remove("overlay_res").commit();
		
			// getExtPath picks external storage when enough space is free, otherwise an internal
			// plugin path; overlay resources go to its overlay_res/ child, and the assetsing flag
			// is raised before the task starts.
			String resExtPath = getExtPath().toString();
			Log.d(TAG, "onCreate resExtPath" + resExtPath);
			if (resExtPath != null) {
				StringBuffer sb = new StringBuffer(resExtPath);
				String overlay_res = sb.append("overlay_res/").toString();
				gu.setAssetsing(true);
	        	new ExtractTask(gu, "overlay", sourceDir, overlay_res).start();
			}
			
		}

		SharedPreferences spGameInfo = getSharedPreferences("excl_lb_gameInfo",
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS);
		// Any previous update-query result is discarded on each full creation.
		spGameInfo.edit().remove("queryUpdateResult")
				.commit();
		
	}

	protected void onSaveInstanceState(android.os.Bundle outState) {

		Log.d(TAG, "onSaveInstanceState runOnVm=" + runOnVm
				+ ", backFromWx=" + backFromWx + ", thirdCrashed="
				+ thirdCrashed + ", kxqp=" + kxqp);

		// Special modes finish 100 ms later, normal runs pause 100 ms later; removing the callback
		// first keeps at most one pending copy when this is called repeatedly.
		mStateSaved = true;
		if (runOnVm || backFromWx || thirdCrashed) {
			handler.removeCallbacks(mFinishCallBack);
			handler.postDelayed(mFinishCallBack, 100);
		} else {
			handler.removeCallbacks(mPauseCallback);
			handler.postDelayed(mPauseCallback, 100);
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key becomes message 4, which handleMessage turns into the exit dialog; the
		// method returns false in every case.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Message msg = new Message();
			msg.what = 4;
			GameUtil.getIntance().sendMessage(msg);
		}

		return false;
	}
	
	/**
	 * The three runnables keep a reference to this instance and are posted and removed only
	 * through handler.
	 */
	private final Runnable mPauseCallback = new PauseCallback(this);
		
	private final Runnable mFinishCallBack = new FinishRunnable(this);

	private final Runnable mSuccessCallback = new SuccessRunnable(this);

	protected void onResume() {
		
		Log.d(TAG, "onResume started=" + started
				+ ", mStateSaved=" + mStateSaved + ", mStatePaused="
				+ mStatePaused + ", thirdCrashed=" + thirdCrashed + ", kxqp="
				+ kxqp);

		if (GameUtil.getIntance().isExtracting() 
				|| GameUtil.getIntance().isAssetsing()) {
			Log.d(TAG, "onResume extracting in background?");
		}
		
		// Each resume in wx mode forwards the original launch intent, carrying its extras, to the
		// main activity.
		if (backFromWx) {
			Log.d(TAG, "onResume back from wx");
			startMainActivity(getIntent());
			return;
		}


		if (runOnVm) {
			Log.d(TAG, "for backward compatible started=" + started);
			if (!started) {
				started = true;
				startMainActivity();
			}
			return;
		}
		
		if (thirdCrashed) {
			startMainActivity();
			return;
		}
		
		// First resume of this instance: reload the stored update info, then look at a download
		// space error recorded earlier before starting ResumeThread.
		if (!started) {
			started = true;
			
			updateInfo = getUpdateInfo(); // 获取上一次的升级信息
			SharedPreferences spError = getSharedPreferences("excl_lb_downloadError", Activity.MODE_PRIVATE);
			int spaceError = spError.getInt("spaceError", 0);
            // The error dialog appears only if the user has not chosen to stop the prompt, a
            // positive size was recorded and getDownloadDir finds no directory with that much
            // room; in that case ResumeThread is not started.
            if (spaceError == 1) {
            	long reqSpace = spError.getLong("size", 0);
            	String forceUpdate = spError.getString("forceUpdate", "");
            	
            	SharedPreferences sp = getSharedPreferences("excl_lb_prompt", Activity.MODE_PRIVATE);
            	boolean spacePrompt = sp.getBoolean("spaceError", false);
            	
            	Log.d(TAG, "dlError:" + spaceError + " size:" + reqSpace + " forceUpdate" + forceUpdate + "spaceErrorPrompt" + spacePrompt);
            	
            	//回到游戏，检查空间是否足够
            	if (!spacePrompt && reqSpace > 0 && vm.getDownloadDir(reqSpace) == null) {
            		Log.d(TAG, "space not enough");
            		showNotEnoughSpaceErrorDialog(reqSpace, forceUpdate);
            		return;
            	}
            }
			
			ResumeThread rt = new ResumeThread(this);
			rt.start();
		} else {
			
			// Coming back after state was saved or paused reports RESUME and finishes in 200 ms;
			// any other repeat resume finishes after 10 s.
			if (mStateSaved || mStatePaused) {
				notifyState(GameSdk.ACTIVITY_STATE_TYPE_RESUME);
				handler.postDelayed(mFinishCallBack, 200);
			} else {
				handler.postDelayed(mFinishCallBack, 10000);
			}
		}

	}

	protected void onPause() {

		Log.d(TAG, "onPause runOnVm=" + runOnVm + ", thirdCrashed="
				+ thirdCrashed + ", kxqp=" + kxqp);

		// Special modes only reschedule the finish for 3 s later, replacing any pending one.
		if (runOnVm || backFromWx || thirdCrashed) {
			handler.removeCallbacks(mFinishCallBack);
			handler.postDelayed(mFinishCallBack, 3000);
			return;
		}

		handler.removeCallbacks(mFinishCallBack);
		// No pause is reported while extraction or asset extraction is running or while the host
		// is finishing, so the pending finish stays cancelled.
		if (GameUtil.getIntance().isExtracting() || isFinishing() || GameUtil.getIntance().isAssetsing()) {
			return;
		}
		
		// Reports PAUSE and replaces any pending pause or finish callback with one pause callback
		// 3 s out.
		notifyState(GameSdk.ACTIVITY_STATE_TYPE_PAUSE);
		handler.removeCallbacks(mFinishCallBack);
		handler.removeCallbacks(mPauseCallback);
		handler.postDelayed(mPauseCallback, 3000);
	}

	protected void onStop() {
		Log.d(TAG, "onStop()");
	}

	protected void onDestroy() {
		Log.d(TAG, "onDestroy runOnVm=" + runOnVm + ", kxqp=" + kxqp);

		// Special modes registered nothing, so there is nothing to undo.
		if (runOnVm || backFromWx || thirdCrashed) {
			return;
		}

		// Wrapped in one try so a failure in unregistering or the state report does not stop the
		// pre-start decision below.
		try {
			handler.removeCallbacks(mFinishCallBack);
			handler.removeCallbacks(mSuccessCallback);
			
			unregisterReceiver(receiver);
			unregisterReceiver(bgReceiver);

			SharedPreferences spGameInfo = getSharedPreferences("excl_lb_gameInfo",
					Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS);
			spGameInfo.edit()
					.remove("runningGameId").commit();
			
			notifyState(GameSdk.ACTIVITY_STATE_TYPE_DESTROY);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 检查是否预启动游戏
		boolean cached = gameSdk.allowPreStart();

		SharedPreferences spUp = getSharedPreferences("excl_lb_shell", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE
				: Activity.MODE_MULTI_PROCESS);
		// The updating flag is removed once shell.jar exists, but pre-start stays off for this
		// destroy either way.
		if (spUp.getBoolean("updating", false)) {
			String path = "/data/data/" + getPackageName() + "/.platformcache/tmp/shell/shell.jar";
			if (new File(path).exists()) {
				spUp.edit().remove("updating").commit();
			}

			cached = false;
		}

		final SharedPreferences spExtractInfo = getSharedPreferences(
				"excl_lb_extractInfo",
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS);
		String filename = spExtractInfo.getString("components", null);

		if (cached && filename != null) {
			// 检查配置是否已存在于ready目录, 如果存在, 放弃预启动.
			List<String> paths = new ArrayList<String>();
			// Ready configs are looked up on external storage (only if present) and in internal
			// storage; finding either cancels pre-start.
			if (GameUtil.getIntance().hasExternalStorage()) {
				paths.add(Environment.getExternalStorageDirectory().getPath()
						+ "/." + getPackageName() + "/game_res/3rd/ready/config/"
						+ filename);
			}
			paths.add("/data/data/" + getPackageName()
					+ "/game_res/3rd/ready/config/" + filename);
			for (String str : paths) {
				if (new File(str).exists()) {
					Log.d(TAG, "ready exists: " + str);
					cached = false;
					break;
				}
			}

		}

		// 结束仍在运行的远程游戏进程
		int remotePid = GameUtil.getIntance().remoteRunningPid();
		// A positive pid from GameUtil is killed before any pre-start begins.
		if (remotePid > 0) {
			android.os.Process.killProcess(remotePid);
		}
		
		// 预启动
		if (cached) {

			String extractPath = spExtractInfo.getString("resExtracted", null);
			String cfg_path = extractPath + "3rd/config/" + filename;
			ComponentConfig detail = vm.parseLocalConfig(cfg_path);

			// Pre-start also needs the USE_LEBIAN feature switch, a parsed local config and its
			// package file on disk.
			if (FeatureSwitch.isEnabled("USE_LEBIAN") && gameSdk != null && detail != null
					&& detail.savePath != null && new File(detail.savePath).exists()) {

				gameSdk.preStart(detail.savePath);
			} else {
				cached = false;
			}
		}

		Log.d(TAG, "onDestroy cache=" + cached + ", enabled=" + FeatureSwitch.isEnabled("USE_LEBIAN"));

		if (!cached) {

			// Without pre-start, the version-check service starts with check=true.
			Intent intent = new Intent("com.galtenor.open.action.gameverchk");
			intent.setPackage(getPackageName());
			intent.putExtra("check", true);
			startService(intent);

			// 关闭当前进程
			int extractdone = getSharedPreferences("excl_lb_extractInfo", 
					Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS)
			.getInt("extractdone", 0);
			// Bit 0x1 of extractdone decides the ending: unset (e.g. 0 or 2) enables receivers and
			// kills this process; set (e.g. 1) stores the value with bit 0x4 added, so 1 becomes
			// 5.
			if ((extractdone&0x1) != 0x1) {
				GameUtil.getIntance().enableReceivers(kxqp);
				android.os.Process.killProcess(android.os.Process.myPid());
				return;
			}
			
			getSharedPreferences("excl_lb_extractInfo", 
					Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS)
			.edit().putInt("extractdone", extractdone | 0x4).commit();
		}

	}

	// 获取上一次的升级信息
	private UpdateInfo getUpdateInfo() {
		UpdateInfo updateInfo = null;

		final SharedPreferences sp = getSharedPreferences("excl_lb_updateInfo",
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS);
		String updateStr = sp.getString("updateInfoOpen", "");
		Log.d(TAG, "getUpdateInfo():updateStr = " + updateStr);
		// format
		// type=...;force=...;url=...;version=...;size=...;md5=...
		// or maybe null
		if (updateStr == null || updateStr.length() <= 0) {
			return updateInfo;
		}

		String type = null;
		boolean force = false;
		String url = null;
		String version = null;
		String size = null;
		String md5 = null;

		int typeS = updateStr.indexOf("type=");
		if (typeS >= 0) {
			int typeE = updateStr.indexOf(";", typeS);
			type = (typeE == -1) ? updateStr.substring(typeS + 5) : updateStr
					.substring(typeS + 5, typeE);
		}

		int forceS = updateStr.indexOf("force=");
		if (forceS >= 0) {
			int forceE = updateStr.indexOf(";", forceS);
			force = (forceE == -1) ? updateStr.substring(forceS + 6).equals(
					"true") : updateStr.substring(forceS + 6, forceE).equals(
					"true");
		}

		int urlS = updateStr.indexOf("url=");
		if (urlS >= 0) {
			int urlE = updateStr.indexOf(";", urlS);
			url = (urlE == -1) ? updateStr.substring(urlS + 4) : updateStr
					.substring(urlS + 4, urlE);
		}

		int versionS = updateStr.indexOf("version=");
		if (versionS >= 0) {
			int versionE = updateStr.indexOf(";", versionS);
			version = (versionE == -1) ? updateStr.substring(versionS + 8)
					: updateStr.substring(versionS + 8, versionE);
		}

		int sizeS = updateStr.indexOf("size=");
		if (sizeS >= 0) {
			int sizeE = updateStr.indexOf(";", sizeS);
			size = (sizeE == -1) ? updateStr.substring(sizeS + 5) : updateStr
					.substring(sizeS + 5, sizeE);
		}

		int md5S = updateStr.indexOf("md5=");
		if (md5S >= 0) {
			int md5E = updateStr.indexOf(";", md5S);
			md5 = (md5E == -1) ? updateStr.substring(md5S + 4) : updateStr
					.substring(md5S + 4, md5E);
		}

		updateInfo = new UpdateInfo(type, force, url, version, size, md5);
		return updateInfo;
	}

	/**
	 * Runs the numbered requests posted to the shared handler; unknown codes fall through to
	 * default and are ignored.
	 */
	public void handleMessage(final Message msg) {
		switch (msg.what) {
		case 3:
			// Case 3 expects a String in obj and shows it through the reused toast.
			String content = (String) msg.obj;
			showTips(content);
			break;

		case 4:
			showExitDialog();
			break;
			
		case 5: {

			// arg1 equal to 1 marks a forced update and arg2 is passed on as the size that
			// showDownLoadDialog compares with 1 MiB; type, url, version and md5 come from the
			// bundle.
			boolean needUpdate = msg.arg1 == 1;
			int urlslen = msg.arg2;
			Bundle bundle = msg.getData();
			String type = bundle.getString("type");
			String url = bundle.getString("url");
			String version = bundle.getString("version");
			String md5 = bundle.getString("md5");
			showDownLoadDialog(type, version, url, urlslen, needUpdate, md5);

			break;
		}
		
		case 11: {
			// Progress updates are ignored unless the download dialog is showing; arg1 is a
			// percentage appended to the localised text, e.g. 45 gives the prefix followed by 45%.
			if (downloadProgress == null || !downloadProgress.isShowing()) {
				return;
			}
			downloadProgress.setProgress(msg.arg1);
			int text_resid = getResources().getIdentifier(
					"lebian_download_progress", "string", getPackageName());

			downloadProgress.setMessage(getResources()
					.getString(text_resid)
					+ msg.arg1 + "%");

			break;
		}

		case 20:
			// Case 20 expects a Long in obj, which is unboxed for the required byte count.
			showNotEnoughSpaceDialog((Long)msg.obj);
			break;

		case 21: {
			startGame();
			break;
		}
		
		case 22:
			// Converts arg1 as a percentage into bar units, e.g. 50 with a maximum of 300 sets
			// 150; once iCount reaches 100 both views are hidden.
			if (mProgressThread.isInterrupted() || firstProgressBar == null) {
				return;
			}
			firstProgressBar.setProgress(msg.arg1 * totalFirstProgress / 100);
			if (iCount == 100) {
				firstProgressBar.setVisibility(View.GONE);
				firstText.setVisibility(View.GONE);
				return;
			}
			break;

		case 23: {
			// The stop flag is raised before the null check, so the progress worker stops even
			// when the views were never created.
			stopProgress = true;
			if (firstText == null || firstProgressBar == null) {
				return;
			}
			firstText.setVisibility(View.GONE);
			firstProgressBar.setVisibility(View.GONE);
			break;
		}

		case 24: {
			showNoNetworkDialog();
			break;
		}

		case 25: {
			int errId = getResources().getIdentifier("lebian_error", "string",
					getPackageName());
			int msgId = getResources().getIdentifier(
					"lebian_err_connect_to_server", "string", getPackageName());

			showErrorQuitDialog(getResources().getString(errId), getResources()
					.getString(msgId));
			break;
		}

		case 26: {
			// Starts the version-check service without the check extra that onDestroy adds.
			Intent intent = new Intent("com.galtenor.open.action.gameverchk");
			intent.setPackage(getPackageName());
			startService(intent);
			break;
		}

		case 28:
			showLoadingProgress(false);
			break;

		case 29: {
			// Starts the dmchk service, limited to this package like the other service intents.
			Intent intent = new Intent( "com.galtenor.open.action.dmchk" );
			intent.setPackage(getPackageName());
			startService( intent );
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Deletes a crashed game's config and package only when its md5 can be computed, at least one
	 * expected md5 exists, and it matches none of newMd5, diffMd5 or md5; a null expectation never
	 * matches, and a gameId not in the local configs changes nothing.
	 */
	private void handleThirdCrash(Intent data) {
		String currentGameId = data == null ? null : data
				.getStringExtra("runningGameId");
		
		Log.d(TAG, "handleThirdCrash, currentGameId=" + currentGameId);
		
		Map<String, ComponentConfig> map = vm.getLocalGameConfigs(); 
		if (currentGameId != null
				&& map.containsKey(currentGameId)) {

			ComponentConfig detail = map.get(currentGameId);
			if (detail != null && detail.savePath != null) {
				String fileMd5 = GameUtil.getIntance().computeFileMd5(detail.savePath);

				if (fileMd5 != null && (detail.newMd5 != null || detail.diffMd5 != null || detail.md5 != null)
						&& !fileMd5.equals(detail.newMd5) && !fileMd5.equals(detail.diffMd5)
						&& !fileMd5.equals(detail.md5)) {

					Log.d(TAG, "handleThirdCrash, currentGameId=" + currentGameId + ", detail.newMd5=" + detail.newMd5 
							+ ", detail.diffMd5=" + detail.diffMd5 + ", fileMd5=" + fileMd5);

					new File(detail.configPath).delete();// 配置
					new File(detail.savePath).delete();// 包

				}
			}
		}

		Log.d(TAG, "handleThirdCrash end");
	}

	/**
	 * Strings are resolved by name through getIdentifier against the host package, as in every
	 * dialog below; the dialog is shown only if not already visible and the host is not finishing.
	 */
	private void showExitDialog() {
		if (exitDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(kxqp);
			int msgId = getResources().getIdentifier("lebian_exit_dialog_titile", "string", getPackageName());
			builder.setMessage(getResources().getString(msgId));
			int titleId = getResources().getIdentifier("lebian_hint", "string", getPackageName());
			builder.setTitle(getResources().getString(titleId));
			int yesId = getResources().getIdentifier("lebian_exit_dialog_yes", "string", getPackageName());
			builder.setPositiveButton(getResources().getString(yesId), new ConfirmExitListener(this));
			int noId = getResources().getIdentifier("lebian_exit_dialog_no", "string", getPackageName());
			builder.setNegativeButton(getResources().getString(noId), new ExitDialogDismissListener(this));
			exitDialog = builder.create();
		}
		if (!exitDialog.isShowing() && !isFinishing()) {
			exitDialog.show();
		}
	}

	/**
	 * Converts bytes to MiB for the message, e.g. 52428800 gives 50.0, and names SD or phone
	 * storage by whether external storage exists; the text is fixed when the dialog is first
	 * built.
	 */
	private void showNotEnoughSpaceDialog(long size) {
		if (notEnoughSpaceDialog == null) {
			boolean hasSd = GameUtil.getIntance().hasExternalStorage();
			AlertDialog.Builder builder = new AlertDialog.Builder(kxqp);
			int titleId = getResources().getIdentifier("lebian_not_enought_space", "string", getPackageName());
			builder.setTitle(getResources().getString(titleId));
			int requirementId = getResources().getIdentifier(
					"lebian_storage_space_requirement", "string", getPackageName());
			int sdId = getResources().getIdentifier("lebian_storage_sd", "string", getPackageName());
			int phoneId = getResources().getIdentifier("lebian_storage_phone", "string", getPackageName());
			builder.setMessage(String.format(getResources().getString(requirementId),
					Double.valueOf((float) size / 1024.0 / 1024.0),
					hasSd ? getResources().getString(sdId) : getResources().getString(phoneId)));
			int yesId = getResources().getIdentifier("lebian_exit_dialog_yes", "string", getPackageName());
			builder.setPositiveButton(getResources().getString(yesId), new DismissListener(this));
			notEnoughSpaceDialog = builder.create();
		}
		if (!notEnoughSpaceDialog.isShowing() && !isFinishing()) {
			notEnoughSpaceDialog.show();
		}
	}

	/**
	 * A forceUpdate of "0" adds the do-not-prompt checkbox, and any other value, including the
	 * empty default, omits it; the dialog cannot be cancelled and gets a key listener.
	 */
	private void showNotEnoughSpaceErrorDialog(long reqSpace, String forceUpdate) {
		if (notEnoughSpaceErrorDialog == null) {
			final String packageName = getPackageName();
			DialogBuilder builder = new DialogBuilder(kxqp);
			int titleId = getResources().getIdentifier("lebian_not_enought_space", "string", packageName);
			builder.title = getResources().getString(titleId);
			int msgId = getResources().getIdentifier("lebian_space_not_enough_error", "string", packageName);
			builder.message = getResources().getString(msgId);
			if (forceUpdate.equals("0")) {
				int noPromptId = getResources().getIdentifier("lebian_next_no_prompt", "string", packageName);
				builder.setCheckListener(getResources().getString(noPromptId), new SpaceErrorCheckListener(this));
			}
			int yesId = getResources().getIdentifier("lebian_exit_dialog_yes", "string", packageName);
			builder.setPositiveButton(getResources().getString(yesId), new ButtonRetryListener(this, forceUpdate));
			notEnoughSpaceErrorDialog = builder.create();
			notEnoughSpaceErrorDialog.setCancelable(false);
			notEnoughSpaceErrorDialog.setOnKeyListener(new SearchKeyBlocker(this));
		}
		if (!notEnoughSpaceErrorDialog.isShowing() && !isFinishing()) {
			notEnoughSpaceErrorDialog.show();
		}
	}

	/**
	 * A new dialog is built on every call; force selects the forced hint and a quit button,
	 * otherwise a cancel button with a retry-delay listener, and outside touches never dismiss it.
	 */
	final void showInstallDialog(String type, String version, String url, int size, boolean force, String md5) {
		final String packageName = getPackageName();
		AlertDialog.Builder builder = new AlertDialog.Builder(kxqp);
		int forceHintId = getResources().getIdentifier(
				"lebian_update_available_force_update_hint", "string", packageName);
		int hintId = getResources().getIdentifier("lebian_update_available_update_hint", "string", packageName);
		builder.setMessage(force ? getResources().getString(forceHintId) : getResources().getString(hintId));
		int titleId = getResources().getIdentifier("lebian_update_available", "string", packageName);
		builder.setTitle(getResources().getString(titleId));
		builder.setOnKeyListener(new BackKeyExitListener(this, force));
		int okId = getResources().getIdentifier("lebian_button_ok", "string", packageName);
		builder.setPositiveButton(getResources().getString(okId), new InstallApkListener(this, url));
		if (force) {
			int quitId = getResources().getIdentifier("lebian_quit_game", "string", packageName);
			builder.setNegativeButton(getResources().getString(quitId), new QuitDialogListener(this));
		} else {
			int cancelId = getResources().getIdentifier("lebian_button_cancel", "string", packageName);
			builder.setNegativeButton(getResources().getString(cancelId), new RetryDelayListener(this));
		}
		if (!isFinishing()) {
			Dialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	private void showNoNetworkDialog() {
		// Any earlier warning is cancelled first so only one is on screen; unlike the other
		// dialogs this one is shown without a finishing check.
		if (networkWarning != null) {
			networkWarning.cancel();
		}
		final String packageName = getPackageName();
		int titleId = getResources().getIdentifier("lebian_network_error", "string", packageName);
		int msgId = getResources().getIdentifier("lebian_enable_internet_access", "string", packageName);
		int enableId = getResources().getIdentifier("lebian_enable_now", "string", packageName);
		int quitId = getResources().getIdentifier("lebian_quit_game", "string", packageName);
		networkWarning = new AlertDialog.Builder(kxqp).setTitle(getResources().getString(titleId))
				.setMessage(getResources().getString(msgId))
				.setPositiveButton(getResources().getString(enableId), new WirelessSettingsListener(this))
				.setNegativeButton(getResources().getString(quitId), new NoDismissExitListener(this)).create();
		networkWarning.show();
	}

	/**
	 * Title and message are fixed by the first call because the built dialog is reused afterwards.
	 */
	private void showErrorQuitDialog(String title, String message) {
		if (errorQuitDialog == null) {
			final String packageName = getPackageName();
			AlertDialog.Builder builder = new AlertDialog.Builder(kxqp);
			builder.setTitle(title);
			builder.setMessage(message);
			int yesId = getResources().getIdentifier("lebian_exit_dialog_yes", "string", packageName);
			builder.setPositiveButton(getResources().getString(yesId), new ExitDialogRetryListener(this));
			errorQuitDialog = builder.create();
		}
		if (!errorQuitDialog.isShowing() && !isFinishing()) {
			errorQuitDialog.show();
		}
	}

	/**
	 * A downloaded file marked finished is checked first: a valid apk brings the install dialog,
	 * another valid type does nothing, and an invalid file is deleted. A file marked downloading
	 * restarts the download service and shows progress when forced. Any other case clears the
	 * status file, then asks before downloading large non-zip, non-main updates.
	 */
	private void showDownLoadDialog(String type, String version, String url, int size, boolean isNeedUpdate, String md5) {
		final String packageName = getPackageName();
		this.isNeedUpdate = isNeedUpdate;
		String status = getSharedPreferences("excl_lb_kxqp", Activity.MODE_MULTI_PROCESS)
				.getString("apkDownloadStatusOpen", "");
		String apkPath = getDownLoadApkPath() + File.separator + getApkName(url);
		File apkFile = new File(getDownLoadApkPath() + File.separator + getApkName(url));
		if (apkFile.exists()) {
			if (status.equals("finished")) {
				if (checkApkIsOk(type, apkPath, md5, version)) {
					if (type.equals("apk")) {
						showInstallDialog(type, version, url, size, isNeedUpdate, md5);
					}
					return;
				}
				apkFile.delete();
			} else if (status.equals("downloading")) {
				downLoadNewApk(url, md5, type, version);
				if (isNeedUpdate && (downloadProgress == null || !downloadProgress.isShowing())) {
					int progressMsgTitleId = getResources().getIdentifier(
							"lebian_downloading_new_ver", "string", packageName);
					int progressMsgContentId = getResources().getIdentifier(
							"lebian_please_wait", "string", packageName);
					downloadProgress = ProgressDialog.show(kxqp,
							getResources().getString(progressMsgTitleId), getResources()
									.getString(progressMsgContentId), false, false);
				}
				return;
			}
		}
		getSharedPreferences("excl_lb_kxqp", Activity.MODE_MULTI_PROCESS).edit().clear().commit();
		// 较大的更新包先询问用户
		if (!type.equals("zip") && !type.equals("main") && size >= 1024 * 1024) {
			if (getSharedPreferences("excl_lb_prompt", Activity.MODE_PRIVATE).getBoolean("sdkUpdate", false)) {
				Message msg = handler.obtainMessage();
				msg.what = 21;
				handler.sendMessageDelayed(msg, 50);
				return;
			}
			DialogBuilder builder = new DialogBuilder(kxqp);
			int forceHintId = getResources().getIdentifier(
					"lebian_update_available_force_update_hint_size", "string", packageName);
			int hintId = getResources().getIdentifier(
					"lebian_update_available_update_hint_size", "string", packageName);
			String forceHint = String.format(getResources().getString(forceHintId),
					Double.valueOf((float) size / 1024.0 / 1024.0));
			String hint = String.format(getResources().getString(hintId),
					Double.valueOf((float) size / 1024.0 / 1024.0));
			builder.message = isNeedUpdate ? forceHint : hint;
			int titleId = getResources().getIdentifier("lebian_update_available", "string", packageName);
			builder.title = getResources().getString(titleId);
			if (!isNeedUpdate) {
				int noPromptId = getResources().getIdentifier("lebian_next_no_prompt", "string", packageName);
				builder.setCheckListener(getResources().getString(noPromptId), new SdkUpdateCheckListener(this));
			}
			int okId = getResources().getIdentifier("lebian_button_ok", "string", packageName);
			builder.setPositiveButton(getResources().getString(okId), new SdkUpdateConfirmListener(this, url, md5, type, version));
			if (isNeedUpdate) {
				int quitId = getResources().getIdentifier("lebian_quit_game", "string", packageName);
				builder.setNegativeButton(getResources().getString(quitId), new ExitDialogClickListener(this));
			} else {
				int cancelId = getResources().getIdentifier("lebian_button_cancel", "string", packageName);
				builder.setNegativeButton(getResources().getString(cancelId), new RetryMessageListener(this));
			}
			Dialog dialog = builder.create();
			dialog.setOnKeyListener(new KeyBackListener(this, isNeedUpdate));
			dialog.show();
			return;
		}
		downLoadNewApk(url, md5, type, version);
	}

	/**
	 * Kills the game processes and sets selfKill so the next onCreate treats the start as fresh,
	 * then finishes the host.
	 */
	final void quitApp() {
		Log.d(TAG, "quitApp");
		GameUtil.getIntance().killGameProcesses(kxqp);
		getSharedPreferences("excl_lb_gameInfo",
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS)
		.edit().remove("runningGameId").putBoolean("selfKill", true).commit();
		finish();
	}

	public void delFile(String fileName) {
		new File(fileName).delete();
	}

	/**
	 * Shows a non-cancelable progress dialog, then hands the URL, target directory, md5, type and
	 * version to the apkverchk service.
	 */
	final void downLoadNewApk(String url, String md5, String type,
			String version) {
		final String packageName = getPackageName();
		int progressMsgTitleId = getResources().getIdentifier(
				"lebian_downloading_new_ver", "string", packageName);
		int progressMsgContentId = getResources().getIdentifier(
				"lebian_please_wait", "string", packageName);
		downloadProgress = ProgressDialog.show(kxqp,
				getResources().getString(progressMsgTitleId), getResources()
						.getString(progressMsgContentId), false, false);
		
		Intent intent = new Intent("com.galtenor.open.action.apkverchk");
		intent.setPackage(getPackageName());
		String name = getApkName(url);
		intent.putExtra("filename", name);
		intent.putExtra("filepath", getDownLoadApkPath());
		intent.putExtra("urlpath", url);
		intent.putExtra("md5", md5);
		intent.putExtra("type", type);
		intent.putExtra("version", version);
		startService(intent);
		
		// A numeric apk name removes older downloads, e.g. 120.apk deletes numbered apks up to
		// 119; a non-numeric name skips this step.
		String versionName = name.replace(".apk", "");
		try {
			int iver = Integer.parseInt(versionName);
	
			checkOldApkAndDeleteByName(String.valueOf(iver - 1));
		} catch(NumberFormatException e) {
			
		}
	}

	/**
	 * Binds through the application context so the binding is not tied to the host activity; the
	 * static connection allows only one binding at a time.
	 */
	final void bindBG() {
		if (mDownloadSrvConn == null) {
			mDownloadSrvConn = new IdsServiceConnection(this);
			Intent i = new Intent("com.galtenor.open.action.apkverchk");
			i.setPackage(getPackageName());
			getApplicationContext().bindService(i, mDownloadSrvConn,
					Context.BIND_AUTO_CREATE);
		}
	}
	
	final void unbindBG() {
		if (mDownloadSrvConn == null) {
			return;
		}
		getApplicationContext().unbindService(mDownloadSrvConn);
		mDownloadSrvConn = null;
		ids = null;
	}

	final String getDownLoadApkPath() {
		final String sd = Environment.getExternalStorageDirectory().toString();
		final long size =GameUtil.getFreeSpace(sd);
		// Treats the free-space value as bytes shifted to MiB: 21 MiB free picks external storage,
		// while 20 MiB or less picks /data/data/<package>/apk.
		if (size>>20>20) {
			return new StringBuffer(sd).append(File.separator)
					.append(".").append(getPackageName()).append(File.separator)
					.append("apk").toString();
		} else {
			StringBuffer sb = new StringBuffer("/data/data/");
			sb.append(getPackageName());
			sb.append(File.separator);
			sb.append("apk");
			return sb.toString();
		}
	}

	final String getApkName(String url) {
		// Takes everything after the last slash, e.g. path/125.apk gives 125.apk; with no slash
		// the whole string is returned.
		return url.substring(url.lastIndexOf("/") + 1);
	}

	/**
	 * Deletes apks numbered at or below the installed version name, then the legacy directories
	 * under the internal and external bases.
	 */
	private void checkOldApkAndDelete() {
		checkOldApkAndDeleteByName(GameUtil.getVersionName(kxqp));
		
		String resDir = "data/data/" + getPackageName() + File.separator;
		this.cleanOldDirectory(resDir);
		
		final String sd = Environment.getExternalStorageDirectory().toString();

		resDir = new StringBuffer(sd).append(File.separator).append(".")
				.append(getPackageName()).append(File.separator).toString();
		
		this.cleanOldDirectory(resDir);
	}
	
	private void cleanOldDirectory(String dir) {
		// Each name goes through File.delete, which removes a file or an empty directory;
		// exceptions are swallowed so one failure does not stop the rest.
		final String[] oldDirs  = {"config", "downloading", "head", "icons", "lobby", "resource", "shared", "sound", "store"};
		
		String loc;
		for (int i=0;i<oldDirs.length;i++) {
			loc = dir + oldDirs[i];
			
			try
			{
				delFile(loc);
			}
			catch(Exception e)
			{}
		}
		
		loc = dir + "game_res" + File.separator + "zh";
		try
		{
			delFile(loc);
		}
		catch(Exception e)
		{}
	}

	
	/**
	 * With vcode 120, 118.apk and 120.apk are deleted while 121.apk stays; names that do not parse
	 * as numbers, or a non-numeric vcode, raise NumberFormatException that is caught per file so
	 * nothing is deleted for them.
	 */
	private void checkOldApkAndDeleteByName(String vcode) {

		String sddir = getDownLoadApkPath();
		File dir = new File(sddir);

		if (dir.exists()) {

			if (dir.isDirectory()) {

				File contents[] = dir.listFiles(new ApkFileFilter(this));
				if (contents.length <= 0) {
					return;
				}

				for (File file : contents) {
					String versionName = file.getName().replace(".apk", "");
					try {
						int iver = Integer.parseInt(versionName);
						if (iver <= Integer.parseInt(vcode)) {
							
							// 删除旧版本的包
							file.delete();
						}
					} 
					catch(NumberFormatException e) {
						
					}
				}
			}
		}
	}

	
	final boolean checkApkIsOk(String type, String fileName, String filemd5, String version) {
		boolean result = false;
		try {
			Log.d(TAG, "file:" + fileName + "md5=" + filemd5
					+ ", filemd5=" + GameUtil.getIntance().computeFileMd5(fileName));
			// md5校验
			if (filemd5 == null || filemd5.length() <= 0 || !filemd5.equalsIgnoreCase(GameUtil
					.getIntance().computeFileMd5(fileName))) {
				Log.d(TAG, "md5 mismatch " + fileName);
				return false;
			}

			// After the md5 passes, the file counts as valid only when a version is given, the
			// type is null or apk, and the version is numerically above the installed version
			// code; parse failures end in false through the catch.
			if (version != null && (type == null || type.equals("apk"))
					&& Integer.parseInt(version) > Integer.parseInt(GameUtil
							.getVersionCode(kxqp))) {
				result = true;

			} else {

				result = false;
			}
			
		} catch (Exception ef) {

			result = false;
		}

		return result;
	}

	public void showTips(String hintMsg) {
		// One toast is reused so rapid tips replace the text instead of queueing.
		if (toast == null) {
			toast = Toast.makeText(kxqp, hintMsg, Toast.LENGTH_SHORT);
		} else {
			toast.setText(hintMsg);
		}
		toast.show();
	}

	/**
	 * Starts NextChapter, waits 800 ms on the calling thread, then broadcasts the download request
	 * with the component detail and main activity name.
	 */
	private void switchToDload(ComponentConfig detail) {
		Intent activator = new Intent(kxqp, NextChapter.class);
		startActivity(activator);

		String action;

		try {
			Thread.sleep(800);
		} catch (Exception e) {
		}

		String mainActivity = getMainActivityName();
		action = getPackageName() + ".action.NextChapter.Download";
		Intent intent = new Intent(action);

		intent.putExtra("detail", detail);
		intent.putExtra("dlType", "download");
		intent.putExtra("mainActivity", mainActivity);

		sendBroadcast(intent);
	}

	/**
	 * Same sequence as switchToDload but with NEW_TASK, both details and dlType update, and no
	 * main activity extra.
	 */
	private void switchToUpdate(ComponentConfig localDetail, ComponentConfig remoteDetail) {
		Intent nextChapter = new Intent(kxqp, NextChapter.class);
		nextChapter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(nextChapter);

		String action;
		try {
			Thread.sleep(800);
		} catch (Exception e) {
		}

		action = getPackageName() + ".action.NextChapter.Download";

		Intent intent = new Intent(action);
		intent.putExtra("detail", remoteDetail);
		intent.putExtra("localDetail", localDetail);
		intent.putExtra("dlType", "update");
		sendBroadcast(intent);
	}


	/**
	 * Looks up the launcher favorites provider through its read permission and reports true when a
	 * row's title equals the trimmed app name. Any exception also yields true, including a query
	 * on the authority null when no provider matched; false comes only from a query that succeeds
	 * with no match.
	 */
	public boolean isAddShortCut() {
		try {
			StringBuilder url = new StringBuilder("content://");
			String authority = getAuthorityFromPermission(kxqp,
					"com.android.launcher.permission.READ_SETTINGS");
			url.append(authority);
			url.append("/");
			url.append("favorites");
			url.append("?");
			url.append("notify=true");
			ContentResolver cr = getContentResolver();
			Uri CONTENT_URI = Uri.parse(url.toString());
			int appNameId = getResources().getIdentifier("lebian_app_name",
					"string", getPackageName());
			Cursor c = cr.query(CONTENT_URI,
					new String[] { "title", "iconResource" }, "title=?",
					new String[] { getString(appNameId).trim() }, null);
			// 游标
			if (c != null && c.moveToFirst()) {
				Log.d(TAG, "isAddShortCut 1");
				c.close();
				return true;
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			Log.d(TAG, "isAddShortCut 2");
			return true;
		}
		return false;
	}

	/**
	 * Scans the providers of every installed package and returns the first authority whose read or
	 * write permission equals the given one, or null.
	 */
	private String getAuthorityFromPermission(Context context,
			String permission) {

		if (permission == null) {
			return null;
		}
		List<PackageInfo> packInfos = context.getPackageManager()
				.getInstalledPackages(PackageManager.GET_PROVIDERS);
		if (packInfos != null) {
			for (PackageInfo info : packInfos) {
				ProviderInfo[] providers = info.providers;
				if (providers != null) {
					for (ProviderInfo provider : providers) {
						if (permission.equals(provider.readPermission))
							return provider.authority;
						if (permission.equals(provider.writePermission))
							return provider.authority;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Re-initialises the VersionManager with the host and starts StartGameThread, keeping the work
	 * off the caller's thread.
	 */
	public void startGame() {
		VersionManager vm = VersionManager.getInstance();
		vm.init(kxqp);
		
		Thread th = new StartGameThread(this, vm);
		th.start();
	}

	public void startGame(Intent data) {
		String gameName = data.getStringExtra("extra.apk.path");

		startGame( gameName );
	}

	public void startGame( String gameName ){
		Log.d(TAG, "startGame path:" + gameName);
		// When the SDK is not ready the main activity opens instead; otherwise notification 98 is
		// cleared, the success callback is rescheduled for 60 s and the game is started with
		// GameUtil's parameters.
		if (!GameSdk.sdkReady(kxqp)) {
			// sdk 未就绪, 直接切换到主界面
			Log.d(TAG, "startGame sdk not exists");
			startMainActivity();
			return;
		} else {
			NotificationManager mNotificationManager;
			String name = "notification";
			mNotificationManager = (NotificationManager)getSystemService(name);
			mNotificationManager.cancel(98);
			handler.removeCallbacks(mSuccessCallback);
			handler.postDelayed(mSuccessCallback, 60 * 1000);
			gameSdk.startApp(gameName, GameUtil.getIntance().getParam(gameName));

			// Records the running game id so onCreate and onDestroy can clear it later.
			getSharedPreferences("excl_lb_gameInfo",
					Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS)
			.edit().putString("runningGameId", "20000").commit();
		}
	}

	
	public void startGame( String gameName, boolean fullVm ){
		Log.d(TAG, "startGame2 path:" + gameName);
		// Starts the game only off-VM with a ready SDK; unlike the single-argument form it records
		// no running game id.
		if (!runOnVm && GameSdk.sdkReady(kxqp)) {
			gameSdk.startApp(gameName, fullVm);
			return;
		}

		Log.d(TAG, "startGame2 OnVm:" + runOnVm);
	}
	
	private void startMainActivity() {
		startMainActivity(null);
	}

	/**
	 * A null intent becomes an explicit launch of the host's mainActivity meta-data; an intent
	 * with both wx extras gets CLEAR_TOP, SINGLE_TOP and NEW_TASK flags and the target named in
	 * the KXQP component's meta-data. Other intents launch unchanged. Any exception is logged and
	 * swallowed, and then no running game id is written.
	 */
	final void startMainActivity(Intent intent) {
		try {
			String mainActivity = null;
			if (intent == null) {
				intent = new Intent();
				
				mainActivity = getMainActivityName();
			} else if (intent.getExtras()!= null) {
				Bundle data = intent.getExtras();
				if (data.containsKey("wx_token") && data.containsKey("wx_callback")) {
					int flag = Intent.FLAG_ACTIVITY_CLEAR_TOP | 
							Intent.FLAG_ACTIVITY_SINGLE_TOP | 
							Intent.FLAG_ACTIVITY_NEW_TASK;
					intent.addFlags(flag);
					
					try {
						ActivityInfo ai = getPackageManager().getActivityInfo(
								new ComponentName(getPackageName(), "com.galtenor.open.KXQP" ), PackageManager.GET_META_DATA);
						if (ai != null) {
							 mainActivity = ai.metaData.getString("mainActivity");
						}
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			
			if (mainActivity != null) {
				Log.d(TAG, "startMainActivity className:" + mainActivity);
				intent.setComponent(new ComponentName(getPackageName(), mainActivity));
			}
			
			startActivity(intent);
			
			getSharedPreferences("excl_lb_gameInfo",
				Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? Activity.MODE_PRIVATE : Activity.MODE_MULTI_PROCESS)
			.edit().putString("runningGameId", "20000").commit();
		} catch (Exception e) {
			Log.d(TAG, "startMainActivity e:" + e);
		}
	}
	
	/**
	 * Reads the mainActivity meta-data of the host's own component; any failure, including missing
	 * meta-data, logs and returns null.
	 */
	private String getMainActivityName() {
		String mainActivity = null;
		ActivityInfo info;
		try {

			info = getPackageManager().getActivityInfo(
					kxqp.getComponentName(), PackageManager.GET_META_DATA);
			
			mainActivity = info.metaData.getString("mainActivity");
			
		} catch (Exception e) {
			Log.d(TAG, "getMainActivityName e:" + e);
		}
		return mainActivity;
	}
	
	private boolean startedByWx() {
		Intent intent = getIntent();
		if (intent.getExtras() != null) {
			Bundle data = intent.getExtras();
			if (data.containsKey("wx_token") && data.containsKey("wx_callback")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs at most once per instance because the worker thread is never cleared; it replaces the
	 * host's content view with the first-start layout before starting ProgressRunnable.
	 */
	private void showLoadingProgress(boolean isStartWhenDowned) {
		if (mProgressThread != null) {
			return;
		}
		final String pkgName = getPackageName();

		int first_view = getResources().getIdentifier("lebian_first_start",
				"layout", pkgName);
		int text_first_iden = getResources().getIdentifier("lebian_text_first",
				"id", pkgName);
		int dialog_text_resid = getResources().getIdentifier(
				isStartWhenDowned ? "lebian_first_time_start"
						: "lebian_loading_pls_wait", "string", pkgName);
		FIRST_READY_TIME = isStartWhenDowned ? 8 : 4;
		int progress_iden = getResources().getIdentifier(
				"lebian_firstProgressBar", "id", pkgName);
		setContentView(first_view);

		firstText = (TextView) (findViewById(text_first_iden));
		firstText.setText(dialog_text_resid);
		firstProgressBar = (ProgressBar) (findViewById(progress_iden));
		totalFirstProgress = firstProgressBar.getMax();
		
		mProgressThread = new Thread(new ProgressRunnable(this));
		mProgressThread.start();
	}

	private void notifyState(int state) {
		gameSdk.notifyState(state);
	}

	/**
	 * The delegates from here on let the activity-style calls above act on kxqp.
	 */
	final Resources getResources() {
		return kxqp.getResources();
	}

	final String getPackageName() {
		return kxqp.getPackageName();
	}

	final SharedPreferences getSharedPreferences(String name, int mode) {
		return kxqp.getSharedPreferences(name, mode);
	}

	private void finish() {
		kxqp.finish();
	}

	private Window getWindow() {
		return kxqp.getWindow();
	}

	private boolean isFinishing() {
		return kxqp.isFinishing();
	}

	private PackageManager getPackageManager() {
		return kxqp.getPackageManager();
	}

	private ContentResolver getContentResolver() {
		return kxqp.getContentResolver();
	}

	private void sendBroadcast(Intent intent) {
		kxqp.sendBroadcast(intent);
	}

	private void startService(Intent intent) {
		kxqp.startService(intent);
	}

	final void startActivity(Intent intent) {
		// 无切换动画
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		kxqp.startActivity(intent);
		kxqp.overridePendingTransition(0, 0);
	}

	private Intent getIntent() {
		return kxqp.getIntent();
	}

	private ApplicationInfo getApplicationInfo() {
		return kxqp.getApplicationInfo();
	}

	private Context getApplicationContext() {
		return kxqp.getApplicationContext();
	}

	private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		kxqp.registerReceiver(receiver, filter);
	}

	private void unregisterReceiver(BroadcastReceiver receiver) {
		kxqp.unregisterReceiver(receiver);
	}

	final Object getSystemService(String name) {
		return kxqp.getSystemService(name);
	}

	private final String getString(int resId) {
		return kxqp.getString(resId);
	}

	private void setContentView(int layoutId) {
		kxqp.setContentView(layoutId);
	}

	private View findViewById(int id) {
		return kxqp.findViewById(id);
	}

	public int describeContents() {
		// No file descriptors are written, so the flags are zero.
		return 0;
	}

	/**
	 * Only started and mStateSaved travel in the bundle; the host, handler, dialogs and mode flags
	 * do not, so a restored instance needs setActivity and setHandler again.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		Bundle data = new Bundle();
		data.putBoolean("started", started);
		data.putBoolean("mStateSaved", mStateSaved);
		Log.d(TAG, "writeToParcel started=" + started + ", mStateSaved=" + mStateSaved);
		dest.writeBundle(data);
	}

	public static final Parcelable.Creator CREATOR = new LBMainCreator();

	/**
	 * A null parcel leaves both flags at their defaults; kxqp stays null either way until
	 * setActivity is called.
	 */
	protected LBMain(Parcel in) {
		if (in != null) {
			Bundle data = in.readBundle();
			started = data.getBoolean("started");
			mStateSaved = data.getBoolean("mStateSaved");
			
			Log.d(TAG, "restore from parcel started=" + started 
					+ ", mStateSaved=" + mStateSaved);
		}
	}

	/**
	 * Uses the external package directory when external storage exists and at least 20280*1024 =
	 * 20766720 units are free; otherwise it returns /data/data/<package>/gameplugins/<package>/,
	 * so the result is never null.
	 */
	private StringBuffer getExtPath() {

		StringBuffer sb = null;
	    
		long space = 0;

		if (GameUtil.getIntance().hasExternalStorage()) {
			space = GameUtil.getFreeSpace(Environment.getExternalStorageDirectory().toString());
		}

		// 如果有SD卡用SD卡目录，否则用内存目录
		if (space >= 20280 * 1024) { 
			sb = new StringBuffer(Environment.getExternalStorageDirectory().toString())
					.append(File.separator) 
					.append(".")
					.append(getPackageName())
					.append(File.separator);
		}

		if (sb == null) {
			sb = new StringBuffer("/data/data/").append(getPackageName())
					.append("/gameplugins/");
			
			sb.append(getPackageName());
			sb.append("/");
		}

		
		return sb;
	}
	
}
