package com.zenvorio.game;

import android.app.Application;
import android.content.Context;

/**
 * Java side of the Mono runtime: the app it runs in and the folder the game's dlls are loaded from.
 */
public class MonoJavaHelper {

	private static Application s_Application = null;

	public static void SetApplication(Application application) {
		s_Application = application;
	}

	public static String GetGameDllDirPath(Context context) {
		return context.getDir("gamedll", Context.MODE_PRIVATE).getAbsolutePath();
	}
}
