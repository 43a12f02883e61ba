package com.belsano.helper;

import android.util.Log;

public class NBUtils {

	public static void log(String tag, String msg) {
		Log.i(tag, msg);
	}
}
