package com.zenvorio.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.baidu.gamesdk.BDGameSDK;
import com.belsano.main.NB;
import com.belsano.server.NBServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the game-side jobs rest on: order of calls, failures and bad input. */
public class GameRulesTest extends GameTestBase {

	private static Bundle metaData() {
		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(pkg).applicationInfo.metaData;
	}

	@Test
	public void initFailsWithoutPfidAndPfid998IsReviewMode() {
		startGame();
		metaData().remove("NB_PFID");
		initSdk();
		assertTrue(unity.isEmpty());
		assertFalse(sdk.IsInit() || NB.getInstance().isInited());

		metaData().putString("NB_PFID", "998");
		initSdk();
		assertEquals(Arrays.asList("SDKHandler.SetCMReviewMode(0)", "SDKHandler.SetSubChannelID(998)"), unity);
	}

	@Test
	public void loginRules() {
		startGame();
		login();
		assertTrue(logged("BELSANO", "!!!登录前请先初始化!!!"));
		initSdk();
		unity.clear();
		System.clearProperty(BDGameSDK.ACCOUNT_PROPERTY);
		login();
		assertEquals(Collections.singletonList("SDKHandler.OnSDKLoginResult(1)"), unity);
		assertFalse(sdk.IsLogin());

		System.setProperty(BDGameSDK.ACCOUNT_PROPERTY, "alice");
		login();
		login(); // already logged in: 200 again, which SDKManager hands on as a logout
		assertEquals("帐号已登录", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("SDKHandler.OnSDKLoginResult(1)", "SDKHandler.OnSDKLoginResult(0)",
				"SDKHandler.OnSDKLogout(0)"), unity);
		assertEquals("1_alice", sdk.GetSID());
	}

	@Test
	public void payRules() {
		startGame();
		initSdk();
		sdk.StartPay(GameJobsTest.PAY);
		idle();
		assertTrue(logged("SDKManager", "Pay Error Before Login"));
		login();
		sdk.StartPay("{orderId:'c1',money:'six'}");
		assertTrue(logged("SDKManager", "doSdkPay Parse payJsonData failed .*"));

		sdk.StartPay(GameJobsTest.PAY);
		sdk.StartPay(GameJobsTest.PAY);
		idle();
		assertEquals("支付正在进行", ShadowToast.getTextOfLatestToast());

		sdk.StartPay("{orderId:'c2',productId:'p1',productName:'Gem',money:0}");
		idle();
		assertEquals("订单创建失败，请稍候再试.", ShadowToast.getTextOfLatestToast());
		assertTrue(logged("SDKManager", "支付失败:订单号:c2"));
		assertFalse(unity.contains("SDKHandler.OnSDKPayResult(0)"));

		// Baidu still answers unpaid: only NB's own settlement from the user's coins pays this one.
		NBServer.setCoins("1_alice", 600);
		sdk.StartPay("{orderId:'c3',productId:'p1',productName:'Gem',money:6}");
		idle();
		assertTrue(unity.contains("SDKHandler.OnSDKPayResult(0)"));
	}

	@Test
	public void uploadUserInfoIgnoresBadInput() {
		startGame();
		sdk.UploadUserInfo("{type:0,serverId:'x'}");
		assertTrue(logged("SDKManager", "## UploadUserInfo read Json Fail"));
		sdk.UploadUserInfo("{type:7,serverId:7,serverName:'s',roleId:'r',roleName:'n',roleLevel:1,roleCreateTime:1}");
		assertNull(NB.getInstance().getServerId());
	}
}
