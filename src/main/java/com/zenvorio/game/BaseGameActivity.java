package com.zenvorio.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.yunva.im.sdk.lib.YvLoginInit;

import java.lang.reflect.Field;
import java.util.List;

public class BaseGameActivity extends UnityPlayerNativeActivity implements ScreenObserver.ScreenStateListener {

	private static final String TAG = "BaseGameActivity";
	
	private static SDKManager s_SDKManager = null;
	
	private ScreenObserver m_ScreenObserver;
	
	private static int s_ActivityCreateCount = 0;
	
	private Handler m_Handler = new Handler();
	
	private int m_ScreenDefaultWidth = -1;
	private int m_ScreenDefaultHeight = -1;
	
	private boolean m_NeedPostConfigurationChanged = false;
	
	private int m_ScreenOffCount = 0;
	
	static {
		Log.i("##BaseGameActivity", "## Begin Load Lib jni-helper");
		// The native library must be loaded before SetGameDllDirPathJNI is called, so it is loaded
		// when the class is first used.
		System.loadLibrary("jni-helper");
	}

    public native String SetGameDllDirPathJNI(String aString);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("SnowCold", "## SDK BaseGameActivity onCreate");
		
		MonoJavaHelper.SetApplication(getApplication());
		
		// The DLL directory is passed to native code before super.onCreate starts the Unity
		// player.
		SetGameDllDirPathJNI(MonoJavaHelper.GetGameDllDirPath(this));
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onCreate(savedInstanceState);
		
		// This static count is never decreased, so it counts every creation in the process. A
		// second creation is only logged, not blocked.
		++s_ActivityCreateCount;
		if (s_ActivityCreateCount > 1) {
			for (int i=0; i < 3; ++i) {
				Log.e("BaseGameActivity", "### ERROR: Activity Dulipte Create:" + s_ActivityCreateCount);
			}
		}
						
		s_SDKManager = SDKManager.Instance();		
		// The context must be set before LaunchIM, which calls SetSupportGotye, and before
		// s_SDKManager.onCreate.
		s_SDKManager.setContext(this, m_Handler);

		LaunchIM();
		
		s_SDKManager.onCreate(savedInstanceState);

		m_ScreenObserver = new ScreenObserver(this);
        m_ScreenObserver.startObserver(this);
	}
	
	public static SDKManager getSdkManager() {
		return s_SDKManager;
	}
	
	private void LaunchIM() {
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(),PackageManager.GET_META_DATA);
	        // If the meta-data or the key is missing, the exception is caught below and IM support
	        // is switched off.
	        Object metaData = appInfo.metaData.get("YvImSdkAppId");
	        final String AppIdMain = metaData.toString();
	        Log.i("IM", "MainActivity "+metaData.toString());
	    	YvLoginInit.initApplicationOnCreate(this.getApplication(), AppIdMain);
	    	
			s_SDKManager.SetSupportGotye(true);
		} catch(Exception e) {
			s_SDKManager.SetSupportGotye(false);
			Log.e("IM", "LaunchIM Fail");
		} catch(Throwable e) {
			s_SDKManager.SetSupportGotye(false);
			Log.e("IM", "LaunchIM Fail");
		}
	}
	
	private void InitGetui() {
    }

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		s_SDKManager.onConfigurationChanged(newConfig);
		
		m_NeedPostConfigurationChanged = true;
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data); 
		s_SDKManager.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		 super.onSaveInstanceState(outState);
		 s_SDKManager.onSaveInstanceState(outState);
	}
	private void OpenPauseActivity() {
		if (isTopActivity(this)) {
	        // The pause screen opens only if a screen-off was seen and no pause screen exists yet.
	        // Resetting the count to 0 means it opens once per screen-off.
	        if ( m_ScreenOffCount > 0 && GamePauseActivity.INSTANCE_COUNT == 0 ) {
	        	Log.i(TAG, "Open PauseActivity Success");
	        	m_ScreenOffCount = 0;
	        	
	        	Intent intent = new Intent(this, GamePauseActivity.class);
	        	
				startActivity(intent);
	        }else {
	        	Log.i(TAG, "OpenPauseActivity Failed :" + m_ScreenOffCount + " GamePauseActivity:" + GamePauseActivity.INSTANCE_COUNT);
	        }	
		}
	}
	
	@Override
	public void onPause() {
		Log.i(TAG, "## onPause");
		super.onPause();
		s_SDKManager.onPause();
		
		OpenPauseActivity();
	}
	
	@Override
	public void onResume() {
		Log.i(TAG, "## onResume");
		super.onResume();
		s_SDKManager.onResume();
		
		s_SDKManager.clearRestartState();
		
		writeBaseGameActivityStatus(true);
		
		// The default size is taken only on the first resume and kept after that.
		if (m_ScreenDefaultWidth < 0) {
			InitScreenDefaultSize();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		s_SDKManager.onStop();
		
		writeBaseGameActivityStatus(false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		s_SDKManager.onStart();
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
		s_SDKManager.onDestroy();
	}
	
	public void finish() {
		super.finish();
		s_SDKManager.finish();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		s_SDKManager.onAttachedToWindow();
	}
	
	@Override
	public void onRestart() {
		 super.onRestart();
			s_SDKManager.onRestart();
	 }
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		s_SDKManager.onNewIntent(intent);
	}
	
	public void writeBaseGameActivityStatus(boolean is_alive) {
        SharedPreferences status;
        int MODE = 0;
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            MODE = Activity.MODE_PRIVATE;
        } else {
            MODE = Context.MODE_MULTI_PROCESS;
        }
        status = getSharedPreferences("Zenvorio", MODE);
        SharedPreferences.Editor editor = status.edit();
        editor.putBoolean("is_base_game_activity_alive", is_alive);
        // commit writes the value synchronously, so the flag is stored before the lifecycle method
        // returns.
        editor.commit();
    }
	 
	private void ConfigureUnityPlayerView(Configuration newConfig) {
		Log.i(TAG, "Try ConfigureUnityPlayerView.");
		UnityPlayer p = GetUnityPlayer();
		if (p == null) {
			Log.e(TAG, "UnityPlayer Is Null");
			return;
		}
		
		int width = p.getView().getLayoutParams().width;
		int height = p.getView().getLayoutParams().height;
		
		// The view is forced back to the default screen size before Unity handles the change. Both
		// values are still -1 if no resume has run yet.
		p.getView().getLayoutParams().width = m_ScreenDefaultWidth;
		p.getView().getLayoutParams().height = m_ScreenDefaultHeight;
		
		p.configurationChanged(newConfig);
		
		Log.i(TAG, "ConfigureUnityPlayerView Old Width:" + width + " Height:" + height);		
		Log.i(TAG, "ConfigureUnityPlayerView Setting Width:" + m_ScreenDefaultWidth + " Height:" + m_ScreenDefaultHeight);
	}
	
	private void DebugCurrentViewInfo() {
		UnityPlayer p = GetUnityPlayer();
		if (p == null) {
			return;
		}
		
		int width = p.getView().getLayoutParams().width;
		int height = p.getView().getLayoutParams().height;
		
		Log.i(TAG, "ConfigureUnityPlayerView new Width:" + width + " Height:" + height);
		Log.i(TAG, "ConfigureUnityPlayerView Surface Width:" + p.getView().getWidth() + " Height:" + p.getView().getHeight());
	}
	
	/**
	 * The superclass's mUnityPlayer field is read by reflection. This returns null if the field is
	 * not found or the read fails.
	 */
	private UnityPlayer GetUnityPlayer() {
		Field[] fields = getClass().getSuperclass().getDeclaredFields();
		Field f = GetUnityPlayerField(fields);
		if (f == null) {
			Log.e(TAG, "UnityPlayer Field Is Null");
			return null;
		}
		
		UnityPlayer p = null;
		try {
			p = (UnityPlayer) f.get(this);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return p;
	}
	
	private Field GetUnityPlayerField(Field[] fields) {
		for (int i=0; i < fields.length; ++i) {
			String fname = fields[i].getName();
			if (fname.equals("mUnityPlayer")) {
				return fields[i];
			}
		}
		
		return null;
	}

	private void InitScreenDefaultSize() {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		m_ScreenDefaultWidth = dm.widthPixels;
		m_ScreenDefaultHeight = dm.heightPixels;
	}

	@Override
	public void onScreenOn() {
		// The value -1 lets the next onScreenOff set the count and try to open the pause screen.
		// It starts at 0, so nothing happens until the first screen-on.
		m_ScreenOffCount = -1;
		
		Log.i(TAG, "# onScreenOn");
	}

	@Override
	public void onScreenOff() {
		// Only the first screen-off after a screen-on acts; repeated screen-offs are ignored.
		if ( m_ScreenOffCount < 0) {
			m_ScreenOffCount = 1;
			
			OpenPauseActivity();
		}
		
		Log.i(TAG, "OnScreenOff:"  + m_ScreenOffCount);
	}

	@Override
	public void onUserPresent() {
	}
	
	// 检查当前activity是否在最上层显示.
	private boolean isTopActivity(Activity activity) {
		ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
		ComponentName cn = runningTaskInfos.get(0).topActivity;
		Log.i("SnowCold", "TopActivity Name:"+cn.getClassName());
		Log.i("SnowCold", "Activity Name:" + activity.getClass().getSimpleName());
		// This is a substring match on the simple name, so any top activity whose class name
		// contains it counts as a match.
		return cn.getClassName().contains(activity.getClass().getSimpleName());
	}
}
