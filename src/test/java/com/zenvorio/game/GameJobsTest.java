/*
 * Runs each game-side job through GameTestBase's helpers and checks the results in three places:
 * the messages collected in unity, the NB singleton's state and BDGameSDK's static fields. Most
 * tests follow the same order: start the game, init the SDK, then log in, because pay, logout and
 * sharing assert on state that the login set. The Back-press path ends the JVM, so ExitRun plays
 * it in a child process, and only that process's exit code and output are checked here.
 */
package com.zenvorio.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

import com.baidu.gamesdk.BDGameSDK;
import com.belsano.main.BELSANO;
import com.belsano.main.ConstNB;
import com.belsano.main.NB;
import com.example.shenyang.ShenyangActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** One test per game-side job, started where Android or Unity starts it. */
public class GameJobsTest extends GameTestBase {

	/**
	 * One order payload is used for both pay attempts; its orderId c1 is the one the failure log
	 * names.
	 */
	static final String PAY = "{orderId:'c1',productId:'p1',productName:'Gem',money:6}";

	@Test
	public void appStartReachesTheGameActivity() {
		// The splash starts StartActivity and finishes, and StartActivity in turn starts
		// BaseGameActivity and finishes, so the game is reached in two hops.
		ShenyangActivity splash = Robolectric.buildActivity(ShenyangActivity.class).setup().get();
		idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		StartActivity start = Robolectric.buildActivity(StartActivity.class, next).setup().get();
		assertEquals(BaseGameActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void gameActivityLifecycleAndPauseScreen() {
		BaseGameActivity a = startGame();
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(1001, sdk.GameID());
		assertTrue(logged("IM", "MainActivity 1000001"));
		SharedPreferences status = a.getSharedPreferences("Zenvorio", Context.MODE_PRIVATE);
		// The alive flag is set in the Zenvorio preferences while the game activity runs and is
		// cleared once it stops.
		assertTrue(status.getBoolean("is_base_game_activity_alive", false));

		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals(GamePauseActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// A second screen-off does not start the pause screen again.
		a.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertNull(shadowOf(a).getNextStartedActivity());

		game.pause().stop(); // before InitSDK: no ad page or analytics yet
		assertFalse(status.getBoolean("is_base_game_activity_alive", true));
		game.destroy();
	}

	@Test
	public void initSdkTellsUnityTheSubChannel() {
		startGame();
		// The message to Unity is posted rather than sent at once, so it appears only after
		// idle().
		sdk.InitSDK("", "", "");
		assertTrue(unity.isEmpty());
		idle();
		assertEquals(Collections.singletonList("SDKHandler.SetSubChannelID(1)"), unity);
		assertTrue(sdk.IsInit());
		// A second init logs the warning checked below and still adds a second message to Unity.
		initSdk();
		assertTrue(logged("BELSANO", "!!!重复初始化!!!"));
		assertEquals(2, unity.size());
	}

	@Test
	public void loginGivesNbUidAndToken() {
		startGame();
		initSdk();
		login();
		assertEquals(Arrays.asList("SDKHandler.SetSubChannelID(1)", "SDKHandler.OnSDKLoginResult(0)"), unity);
		// The SID is 1_ followed by the logged-in account, and the token equals NB's.
		assertEquals("1_alice", sdk.GetSID());
		assertNotNull(sdk.GetToken());
		assertEquals(NB.getInstance().getNBToken(), sdk.GetToken());
	}

	@Test
	public void uploadUserInfoReachesNb() {
		startGame();
		NB nb = NB.getInstance();
		// Each type t sets serverId to t+1; type 0 leaves roleId null, type 1 stores level "1"
		// even though 11 was sent, and types 2 to 4 store 10+t.
		for (int t = 0; t <= 4; t++) {
			sdk.UploadUserInfo("{type:" + t + ",serverId:" + (t + 1) + ",serverName:'s',roleId:'r" + t
					+ "',roleName:'n',roleLevel:" + (10 + t) + ",roleCreateTime:100}");
			assertEquals(String.valueOf(t + 1), nb.getServerId());
			assertEquals(t == 0 ? null : "r" + t, nb.getRoleId());
			assertEquals(t == 0 ? null : t == 1 ? "1" : String.valueOf(10 + t), nb.getRoleLevel());
		}
	}

	@Test
	public void payCreatesNbOrderThenBaiduPays() {
		startGame();
		initSdk();
		login();
		// The first attempt runs before setPaid(true), so it fails.
		sdk.StartPay(PAY);
		idle();
		// NB's order (6 yuan = 600 cents) went to Baidu, which did not charge it: 301 only logs.
		assertTrue(logged("BELSANO", "支付失败：-31/unpaid 1001_\\d+ 600"));
		assertTrue(logged("SDKManager", "支付失败:订单号:c1"));
		assertFalse(unity.contains("SDKHandler.OnSDKPayResult(0)"));
		// After setPaid(true) the same order reaches Unity as OnSDKPayResult(0).
		BDGameSDK.setPaid(true);
		sdk.StartPay(PAY);
		idle();
		assertTrue(unity.contains("SDKHandler.OnSDKPayResult(0)"));
	}

	@Test
	public void logoutAndAccountSwitch() {
		startGame();
		initSdk();
		login();
		sdk.Logout();
		idle();
		// Index 2 follows the init and login messages.
		assertEquals("SDKHandler.OnSDKLogout(0)", unity.get(2));
		assertFalse(sdk.IsLogin() || NB.getInstance().isLogined());
		assertNull(BDGameSDK.getLoginUid());

		login();
		unity.clear();
		System.setProperty(BDGameSDK.ACCOUNT_PROPERTY, "bob"); // the float window switched to bob
		// Code 0 from the change-account listener logs in again as bob, seen as a logout message
		// followed by a login message.
		BDGameSDK.changeAccountListener.onResponse(0, "", null);
		idle();
		assertEquals(Arrays.asList("SDKHandler.OnSDKLogout(0)", "SDKHandler.OnSDKLoginResult(0)"), unity);
		assertEquals("1_bob", sdk.GetSID());
		unity.clear();
		// A session-invalid callback gives the same logout-then-login pair.
		BDGameSDK.sessionInvalidListener.onResponse(0, "", null);
		idle();
		assertEquals(Arrays.asList("SDKHandler.OnSDKLogout(0)", "SDKHandler.OnSDKLoginResult(0)"), unity);
		// Code -21 logs out on both sides and clears BDGameSDK's uid.
		BDGameSDK.changeAccountListener.onResponse(-21, "", null);
		assertFalse(sdk.IsLogin() || NB.getInstance().isLogined());
		assertNull(BDGameSDK.getLoginUid());
	}

	/** 500 ends the process (System.exit), so ExitRun plays it in a JVM of its own. */
	@Test
	public void backPressedExitsTheProcess() throws Exception {
		// The child JVM uses the surefire class path when one is set, else this JVM's, and turns
		// off Robolectric's preinstrumented jars; stderr is merged so that a failure message shows
		// all of the output.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"-Drobolectric.usePreinstrumentedJars=false",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"org.junit.runner.JUnitCore", ExitRun.class.getName()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		// The shutdown hook's line shows that the activity was finishing and NB was no longer
		// initialised when exit(0) ran.
		assertTrue(out, out.contains("at exit: finishing=true nbInited=false"));
	}

	@Test
	public void shareForumAndUserCentre() {
		BaseGameActivity a = startGame();
		initSdk();
		login();
		sdk.Share("/sdcard/shot.png");
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("file:///sdcard/shot.png", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		BELSANO.getInstance().openForum();
		Intent forum = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The forum and user centre open their base URLs with game id 1001, and the user centre
		// adds the SID as uid.
		assertEquals(ConstNB.FORUM_URL + "?gameId=1001", forum.getDataString());
		BELSANO.getInstance().openUserCenter();
		Intent centre = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ConstNB.USER_CENTER_URL + "?gameId=1001&uid=1_alice", centre.getDataString());
	}
}
