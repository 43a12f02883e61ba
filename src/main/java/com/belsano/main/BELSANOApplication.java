/*
 * Initializes GameSdk, then the Baidu SDK, when the app process starts, before any activity runs.
 */
package com.belsano.main;

import android.app.Application;

import com.baidu.gamesdk.BDGameSDK;
import com.galtenor.kxqp.sdk.GameSdk;

public class BELSANOApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		GameSdk.appOnCreate(this, true, null);
		
		BDGameSDK.initApplication(this);
	}
}
