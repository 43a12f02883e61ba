/*
 * Stand-in for the Baidu game SDK (com.baidu.gamesdk.BDGameSDK: sign-in, billing, float view,
 * exit), which can't be had here. Init succeeds once initApplication has run. Login signs in the
 * account named by the system property "baidu.account" and fails when none is set. Pay answers
 * unpaid unless a test's own call sets setPaid(true). gameExit calls its listener (the user
 * confirms). The account-switch and session-invalid listeners are kept in changeAccountListener and
 * sessionInvalidListener so a test can fire them as the SDK's float window would. Answers arrive
 * later on the main thread, as they do from the SDK's own screens.
 */
package com.baidu.gamesdk;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.baidu.platformsdk.PayOrderInfo;

public class BDGameSDK {

	public static final String ACCOUNT_PROPERTY = "baidu.account";

	public static IResponse<Void> changeAccountListener;
	public static IResponse<Void> sessionInvalidListener;

	private static Application sApplication;
	private static String sLoginUid;
	private static boolean sPaid = false;

	private static void answer(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void initApplication(Application application) {
		sApplication = application;
	}

	public static void init(Activity activity, BDGameSDKSetting setting, final IResponse<Void> response) {
		final boolean ready = sApplication != null;
		answer(new Runnable() {
			public void run() {
				response.onResponse(ready ? 0 : -10, ready ? "ok" : "initApplication not called", null);
			}
		});
	}

	public static void getAnnouncementInfo(Activity activity) {
	}

	public static void setSuspendWindowChangeAccountListener(IResponse<Void> listener) {
		changeAccountListener = listener;
	}

	public static void setSessionInvalidListener(IResponse<Void> listener) {
		sessionInvalidListener = listener;
	}

	public static void login(final IResponse<Void> response) {
		final String account = System.getProperty(ACCOUNT_PROPERTY);
		answer(new Runnable() {
			public void run() {
				if (account == null || account.isEmpty()) {
					response.onResponse(-20, "no account (" + ACCOUNT_PROPERTY + ")", null);
				} else {
					sLoginUid = account;
					response.onResponse(0, "ok", null);
				}
			}
		});
	}

	public static String getLoginUid() {
		return sLoginUid;
	}

	public static void logout() {
		sLoginUid = null;
	}

	public static void showFloatView(Activity activity) {
	}

	public static void closeFloatView(Activity activity) {
	}

	public static void pay(final PayOrderInfo order, String notifyUrl, final IResponse<PayOrderInfo> response) {
		final boolean paid = sPaid && sLoginUid != null;
		answer(new Runnable() {
			public void run() {
				response.onResponse(paid ? 0 : -31, (paid ? "paid " : "unpaid ")
						+ order.getCooperatorOrderSerial() + " " + order.getTotalPriceCent(), order);
			}
		});
	}

	/** A test's own call: whether the following payments are paid. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	public static void gameExit(Activity activity, final OnGameExitListener listener) {
		answer(new Runnable() {
			public void run() {
				listener.onGameExit();
			}
		});
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}
}
