/* Stand-in for the Yunva IM SDK's start-up (com.yunva.im.sdk.lib.YvLoginInit): it keeps the app id and connects nowhere. */
package com.yunva.im.sdk.lib;

import android.app.Application;
import android.util.Log;

public class YvLoginInit {

	private static String sAppId;

	public static void initApplicationOnCreate(Application application, String appId) {
		sAppId = appId;
		Log.i("YvLoginInit", "IM app id " + appId);
	}
}
