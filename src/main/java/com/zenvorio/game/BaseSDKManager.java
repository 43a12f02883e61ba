package com.zenvorio.game;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

/**
 * What the game activity and Unity call on a channel's SDK manager. The activity hands over itself
 * and the handler of its main thread first.
 */
public abstract class BaseSDKManager {

	protected Activity m_Activity = null;
	protected Handler m_Handler = null;
	// Whether the Yunva IM (voice chat) started.
	protected boolean m_SupportGotye = false;

	public void setContext(Activity activity, Handler handler) {
		m_Activity = activity;
		m_Handler = handler;
	}

	public void SetSupportGotye(boolean support) {
		m_SupportGotye = support;
	}

	// No restart state is kept in this build, so a resume has nothing to clear.
	public void clearRestartState() {
	}

	public abstract void onCreate(Bundle savedInstanceState);

	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void onConfigurationChanged(Configuration newConfig);

	public abstract void onSaveInstanceState(Bundle state);

	public abstract void onPause();

	public abstract void onResume();

	public abstract void onStop();

	public abstract void onStart();

	public abstract void onDestroy();

	public abstract void onRestart();

	public abstract void onNewIntent(Intent intent);

	public abstract void onAttachedToWindow();

	public abstract void finish();

	public abstract void SetOrientation(int ori);

	public abstract void SetLogLevel(int level);

	public abstract void InitSDK(String appId, String appKey, String channelId);

	public abstract void Login();

	public abstract void Logout();

	public abstract void UploadUserInfo(String userData);

	public abstract boolean IsInit();

	public abstract boolean IsLogin();

	public abstract String GetSID();

	public abstract String GetUserName();

	public abstract String GetToken();

	public abstract void StartPay(String payJsonData);

	public abstract void BackPressed();

	public abstract void OnApplicationQuit();

	public abstract void GameOver();
}
