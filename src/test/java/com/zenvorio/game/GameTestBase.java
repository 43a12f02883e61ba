package com.zenvorio.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.baidu.gamesdk.BDGameSDK;
import com.belsano.main.BELSANO;
import com.belsano.main.NB;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Starts the game activity as Android does and talks to its SDK manager as Unity does. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {

	protected final List<String> unity = UnityPlayer.messages;
	protected ActivityController<BaseGameActivity> game;
	protected SDKManager sdk;

	@Before
	public void newProcess() throws Exception {
		// Each test is a new app process: the singletons a former test made are gone.
		for (Class<?> c : new Class<?>[] { BELSANO.class, NB.class, SDKManager.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		unity.clear();
		BDGameSDK.setPaid(false);
		System.setProperty(BDGameSDK.ACCOUNT_PROPERTY, "alice");
	}

	@After
	public void noAccount() {
		System.clearProperty(BDGameSDK.ACCOUNT_PROPERTY);
	}

	protected BaseGameActivity startGame() {
		// The host's task list names the game activity as the top one.
		Context app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = new ComponentName(app, BaseGameActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
		game = Robolectric.buildActivity(BaseGameActivity.class).setup();
		sdk = BaseGameActivity.getSdkManager();
		return game.get();
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void initSdk() {
		sdk.InitSDK("", "", "");
		idle();
	}

	protected void login() {
		sdk.Login();
		idle();
	}

	protected static boolean logged(String tag, String regex) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.matches(regex)) {
				return true;
			}
		}
		return false;
	}
}
