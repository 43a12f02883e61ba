/*
 * Bridges the game's BELSANOInterface calls to the Baidu game SDK. Each operation is wrapped in
 * before and after calls on NB.getInstance(), with the Baidu step in between. Every outcome
 * reaches the game through one stored NBResult as a code: 100/101 init, 200/201 login, 300/301
 * pay, 400 logout, 500 exit. The activity and game callback are static fields set by
 * registerListener, which init calls. Init must have succeeded before login does anything, and
 * login before pay. Lifecycle methods forward to NB and, once isInited is true, to the Baidu page
 * objects.
 */
package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.Toast;

import com.baidu.gamesdk.ActivityAdPage;
import com.baidu.gamesdk.ActivityAnalytics;
import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.IResponse;
import com.baidu.gamesdk.OnGameExitListener;
import com.baidu.platformsdk.PayOrderInfo;
import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.BELSANOInterface;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;
import com.reyun.sdk.TrackingIO;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton whose callbacks all report through the same static game listener, so a second
 * registerListener call redirects every later result.
 */
public class BELSANO implements BELSANOInterface {

	private static final String TAG = "BELSANO";
	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only instance.
	 */
	private static BELSANO sInstance = null;

	/**
	 * Cast from the Context given to registerListener, so callers must pass an Activity; it is
	 * used for toasts, the floating view and Baidu lifecycle calls.
	 */
	private static Activity sContext;
	/**
	 * Receives every result code sent to the game; it must be set by init or registerListener
	 * before any other method reports a result.
	 */
	private static NBResult sGameNBResult;

	/**
	 * Gates the TrackingIO payment events sent when a pay result has code 304.
	 */
	private static boolean isTrackingIO = false;

	private BELSANO() {
	}

	/**
	 * Re-checks sInstance under the class lock so at most one instance is ever created.
	 */
	public static synchronized BELSANO getInstance() {
		if (sInstance == null) {
			synchronized (BELSANO.class) {
				if (sInstance == null) {
					sInstance = new BELSANO();
				}
			}
		}
		return sInstance;
	}

	@Override
	public void registerListener(Context context, NBResult gameNBResult) {
		sContext = (Activity) context;
		sGameNBResult = gameNBResult;
	}

	// ///////////////////////////////////////////初始化//////////////////////////////////////////////////

	@Override
	public void init(Context context, NBResult gameNBResult) {
		NBUtils.log(TAG, "初始化");

		// A repeated init skips all SDK setup and answers 100 at once with the current pfid.
		if (NB.getInstance().isInited()) {
			NBUtils.log(TAG, "!!!重复初始化!!!");

			Map<String, String> result = new HashMap<String, String>();
			result.put("pfid", NB.getInstance().getPFid());
			gameNBResult.onResult(100, result);
		} else {
			registerListener(context, gameNBResult);

			NB.getInstance().initBefore(sContext, new NBResult() {

				@Override
				public void onResult(int nbResultCode,
						Map<String, String> result) {
					// Only code 102 continues to the Baidu setup; any other code reaches the game
					// as init failure 101 with the result map passed through as received.
					switch (nbResultCode) {
					case 102:
						initPFSDK();
						break;
					default:
						sGameNBResult.onResult(101,
								result);
						break;
					}
				}
			});

		}
	}

	/**
	 * Runs after initBefore reports 102. It starts initFinish, which later reports 100 or 101,
	 * then creates the analytics and splash page objects that the lifecycle methods drive, and
	 * registers the two account listeners.
	 */
	private void initPFSDK() {
		initFinish();

		// 初始化日志Activity
		mActivityAnalytics = new ActivityAnalytics(sContext);

		// 初始化闪屏界面
		mActivityAdPage = new ActivityAdPage(sContext, new ActivityAdPage.Listener() {
			@Override
			public void onClose() {
			}
		});

		// 处理账号切换
		BDGameSDK.setSuspendWindowChangeAccountListener(new IResponse<Void>() {
			/*
			 * 必要的接口,账号监听
			 * 用户在切换账号或者注销，您的apk需要销毁（游戏中的角色信息），再重新初始化，登录，否则会出现串号的问题。
			 * 或者用户在切换账号后，清空用户数据
			 */
			@Override
			public void onResponse(int resultCode, String resultDesc,
					Void extraData) {
				// Code 0 is an account switch from the floating window: local login state is
				// cleared while the Baidu session stays, then login runs again for the new uid.
				// Code -21 runs the full logout, Baidu included; other codes are ignored.
				switch (resultCode) {
				case 0: // 切换用户成功
					String pfUid = BDGameSDK.getLoginUid();
					NBUtils.log(TAG, "百度切换帐号:" + pfUid);
					Log.e(TAG, "sdk的网页切换2");
					BELSANO.this.logoutWithoutPF();
					BELSANO.this.login();
					break;
				case -21: // 退出登录
					logout();
					break;
				}
			}
		});
		// An invalid session with code 0 runs switchAccount, which is a full logout followed by a
		// new login.
		BDGameSDK.setSessionInvalidListener(new IResponse<Void>() {

			@Override
			public void onResponse(int resultCode, String resultDesc,
					Void extraData) {
				if (resultCode == 0) {
					switchAccount();
				}
			}
		});
	}

	public boolean baiduInit = false;
	private ActivityAnalytics mActivityAnalytics;
	private ActivityAdPage mActivityAdPage;

	/**
	 * Maps the initAfter answer for the game: 100 becomes 100 carrying the pfid, and any other
	 * code becomes 101 with the default result.
	 */
	private void initFinish() {
		NB.getInstance().initAfter(new NBResult() {

			@Override
			public void onResult(int nbResultCode, Map<String, String> result) {
				switch (nbResultCode) {
				case 100:
					Map<String, String> initResult = new HashMap<String, String>();
					initResult.put("pfid", NB.getInstance()
							.getPFid());
					sGameNBResult.onResult(100,
							initResult);
					break;
				default:
					sGameNBResult.onResult(101,
							NBResult.DEFAULT_RESULT);
					break;
				}
			}
		});

	}

	// ///////////////////////////////////////////登录//////////////////////////////////////////////////

	@Override
	public void login() {
		NBUtils.log(TAG, "登录");

		// Before init, login only logs, so the game receives no callback at all.
		if (!NB.getInstance().isInited()) {
			NBUtils.log(TAG, "!!!登录前请先初始化!!!");
		} else {
			// When already logged in, the stored uid and token are returned as 200 without
			// contacting Baidu again.
			if (NB.getInstance().isLogined()) {
				Toast.makeText(sContext, "帐号已登录", Toast.LENGTH_SHORT).show();
				Map<String, String> loginResult = new HashMap<String, String>();
				loginResult.put("pfUid", NB.getInstance()
						.getPFUid());
				loginResult.put("pfToken", NB.getInstance()
						.getNBToken());
				sGameNBResult
						.onResult(200, loginResult);
			} else {
				// Only 202 from loginBefore proceeds to the Baidu login; anything else is reported
				// as 201.
				NB.getInstance().loginBefore(new NBResult() {

					@Override
					public void onResult(int nbResultCode,
							Map<String, String> result) {
						switch (nbResultCode) {
						case 202:
							loginPF();
							break;
						default:
							sGameNBResult.onResult(
									201,
									NBResult.DEFAULT_RESULT);
							break;
						}
					}
				});
			}
		}
	}

	/**
	 * On Baidu success, the Baidu uid is passed on as "openid" to loginFinish; any other code
	 * gives 201.
	 */
	private void loginPF() {
		BDGameSDK.login(new IResponse<Void>() {
			@Override
			public void onResponse(int resultCode, String resultDesc,
					Void extraData) {
				switch (resultCode) {
				case 0:// 登录成功
					Map<String, String> pf_params = new HashMap<String, String>();
					pf_params.put("openid", BDGameSDK.getLoginUid());
					loginFinish(pf_params);
					break;
				default:// 登录失败
					NBUtils.log(TAG, "百度登录失败");
					sGameNBResult.onResult(201,
							NBResult.DEFAULT_RESULT);
					break;
				}
			}
		});
	}

	/**
	 * The uid and token from loginAfter are renamed to pfUid and pfToken for the game, and the
	 * Baidu floating view is shown only after 200 has been delivered.
	 */
	private void loginFinish(Map<String, String> pf_params) {
		NB.getInstance().loginAfter(pf_params, new NBResult() {

			@Override
			public void onResult(int nbResultCode, Map<String, String> result) {
				switch (nbResultCode) {
				case 200:// 登录成功
					Map<String, String> loginResult = new HashMap<String, String>();
					loginResult.put("pfUid",
							result.get("uid"));
					loginResult.put("pfToken",
							result.get("token"));
					sGameNBResult.onResult(200,
							loginResult);
					BDGameSDK.showFloatView(sContext);
					break;
				default:// 登录失败
					sGameNBResult.onResult(201,
							NBResult.DEFAULT_RESULT);
					break;
				}
			}
		});
	}

	// ////////////////////////////////////////////角色上传/////////////////////////////////////////

	@Override
	public void submitServerAndRole(NBServerRoleSubmitTypes submitType,
			Map<String, String> info) {
		NBUtils.log(TAG, "submitServerAndRole:" + submitType + ","
				+ info.toString());

		// Forwarded as is; no result goes back to the game.
		NB.getInstance().submitServerAndRole(submitType, info);
	}

	// ////////////////////////////////////////支付////////////////////////////////////////////////

	@Override
	public void pay(final NBPayInfo payInfo) {
		NBUtils.log(TAG, "支付:" + payInfo.toString());

		// A payment needs a login and no payment already in progress; otherwise it only shows a
		// toast and logs, with no result callback.
		if (!NB.getInstance().isLogined()) {
			Toast.makeText(sContext, "请先登录帐号", Toast.LENGTH_SHORT).show();
			NBUtils.log(TAG, "!!!支付:请先登录帐号!!!");
		} else {
			if (NB.getInstance().isPaying()) {
				Toast.makeText(sContext, "支付正在进行", Toast.LENGTH_SHORT).show();
				NBUtils.log(TAG, "!!!支付:支付正在进行!!!");
			} else {
				NB.getInstance().pay(payInfo, new NBResult() {

					@Override
					public void onResult(int nbResultCode,
							Map<String, String> result) {
						// Read before the switch because the 304 branch uses them for tracking.
						String sdkOrderId = result.get("sdkOrderId");
						String sdkOrderAmount = result.get("sdkOrderAmount");
						// Every result sent back for this order carries the game's cpOrderId,
						// whatever the outcome.
						final Map<String, String> gamePayResult = new HashMap<String, String>();
						gamePayResult.put("cpOrderId",
								payInfo.getCpOrderId());
						switch (nbResultCode) {
						// The order was created: Baidu is charged the returned sdkOrderAmount in
						// cents, so "600" means 600 cents, or 1 cent when ConstNB.DEBUG is set.
						// The game gets 300 or 301 only later, from the Baidu pay callback.
						case 302:// 创建订单成功
							
							long price = Integer.parseInt(result.get("sdkOrderAmount"));
							if(ConstNB.DEBUG){
								price = 1;
							}
							
							PayOrderInfo payOrderInfo = new PayOrderInfo();
							payOrderInfo.setCooperatorOrderSerial(result.get("sdkOrderId")); // 订单号
							payOrderInfo.setProductName(payInfo.getGoodsName()); // 商品名称
							payOrderInfo.setTotalPriceCent(price); // 价格（分）
							payOrderInfo.setCpUid(BDGameSDK.getLoginUid()); // 百度登录返回的Uid
							payOrderInfo.setExtInfo(payInfo.getCpExtra()); // 扩展信息  此参数将会传递给服务端
							
							// Baidu result 0 is reported as 300; any other code is logged and
							// reported as 301.
							BDGameSDK.pay(payOrderInfo, null, new IResponse<PayOrderInfo>() { // 充值异步回调
								@Override
								public void onResponse(int resultCode, String resultDesc, PayOrderInfo extraData) {
									switch (resultCode){
									case 0: // 充值成功
										sGameNBResult.onResult(
												300,
												gamePayResult);
										break;
					                default: // 其他为支付失败
					                	NBUtils.log(TAG, "支付失败：" + resultCode + "/" + resultDesc);
										sGameNBResult.onResult(
												301,
												gamePayResult);
					                    break;
									}
								}
							});
							
							break;
						case 303:// 创建订单失败
							Toast.makeText(sContext, "订单创建失败，请稍候再试.", Toast.LENGTH_SHORT)
									.show();
							sGameNBResult.onResult(
									301,
									gamePayResult);
							break;
						// Success with no Baidu payment. Tracking converts the amount from cents
						// to yuan, so "600" becomes 6.0f, and records both start and completion
						// under the same order id.
						case 304:// 支付成功（先满足NB币条件）
							NBUtils.log(TAG,
									"支付成功:"
											+ gamePayResult
													.get("cpOrderId"));
							sGameNBResult.onResult(
									300,
									gamePayResult);
							// 处理打点
							if (isTrackingIO) {
								float orderAmount = Integer
										.parseInt(sdkOrderAmount) / 100f;
								TrackingIO.setPaymentStart(sdkOrderId, // orderId(string): 订单id
										"NBPay", // channel(string): 支付渠道
										"CNY", // currencyType(string): 货币类型
										orderAmount); // amounts(float):
														// 产生的游戏货币金额
								TrackingIO.setPayment(sdkOrderId, // orderId(string): 订单id
										"NBPay", // channel(string): 支付渠道
										"CNY", // currencyType(string): 货币类型
										orderAmount); // amounts(float):
														// 产生的游戏货币金额
							}
							break;
						// Code 306 sends nothing to the game.
						case 306:
							break;
						default:
							sGameNBResult.onResult(
									301,
									gamePayResult);
							break;
						}
					}
				});
			}
		} 
	}

	// //////////////////////////////////////////注销//////////////////////////////////////////////////

	@Override
	public void logout() {
		NBUtils.log(TAG, "注销帐号");

		// The uid and token are read before the logout clears them, so the 400 result names the
		// account that left.
		Map<String, String> logoutResult = new HashMap<String, String>();
		logoutResult.put("pfUid", NB.getInstance()
					.getPFUid());
		logoutResult.put("pfToken", NB.getInstance()
				.getNBToken());
		// 注销登录信息
		NB.getInstance().logout();
		BDGameSDK.logout();
		// 关闭浮标
		BDGameSDK.closeFloatView(sContext);
		sGameNBResult.onResult(400,
				logoutResult);
	}

	/**
	 * Like logout, but it keeps the Baidu session and floating view; it is used after Baidu has
	 * already switched accounts.
	 */
	private void logoutWithoutPF() {
		NBUtils.log(TAG, "注销帐号withoutPF");

		Map<String, String> logoutResult = new HashMap<String, String>();
			logoutResult.put("pfUid", NB.getInstance()
					.getPFUid());
			logoutResult.put("pfToken", NB.getInstance()
					.getNBToken());
		// 注销登录信息
		NB.getInstance().logout();
		sGameNBResult.onResult(400,
				logoutResult);
	}
	
	// //////////////////////////////////////////切换帐号//////////////////////////////////////////////

	@Override
	public void switchAccount() {
		// Full logout then a fresh login, so the game sees 400 before the next login result.
		NBUtils.log(TAG, "切换帐号");
		logout();
		login();
	}

	// //////////////////////////////////////////退出游戏////////////////////////////////////////

	@Override
	public void exit() {
		NBUtils.log(TAG, "退出游戏");
		// NB exit runs and the game is told 500 only once the Baidu exit flow calls onGameExit.
		BDGameSDK.gameExit(sContext, new OnGameExitListener() {
			@Override
			public void onGameExit() {
				NB.getInstance().exit();
				sGameNBResult.onResult(500,
						NBResult.DEFAULT_RESULT);
			}
		});
	}

	@Override
	public boolean isExitGame() {
		// Always true.
		return true;
	}

	// ////////////////////////////////////////其他功能//////////////////////////////////////////

	@Override
	public void openForum() {
		NBUtils.log(TAG, "打开论坛");
		NB.getInstance().openForum();
	}

	@Override
	public void openUserCenter() {
		NBUtils.log(TAG, "进入用户中心");
		NB.getInstance().openUserCenter();
	}

	// ////////////////////////////////////////生命周期//////////////////////////////////////////

	@Override
	public void onStart() {
		NB.getInstance().onStart();
	}

	@Override
	public void onRestart() {
		NB.getInstance().onRestart();
	}

	@Override
	public void onPause() {
		NB.getInstance().onPause();
		// The Baidu page objects are paused only while isInited reports true.
		if (NB.getInstance().isInited()) {
			mActivityAdPage.onPause();
			mActivityAnalytics.onPause();
			BDGameSDK.onPause(sContext);
		}
	}

	@Override
	public void onResume() {
		NB.getInstance().onResume();
		// Mirrors onPause: resumed only while isInited reports true.
		if (NB.getInstance().isInited()) {
			mActivityAdPage.onResume();
			mActivityAnalytics.onResume();
			BDGameSDK.onResume(sContext);
		}
	}

	@Override
	public void onStop() {
		NB.getInstance().onStop();
		if (NB.getInstance().isInited()) {
			// Only the splash page is stopped here; analytics receives pause and resume only.
			mActivityAdPage.onStop();
		}
	}

	@Override
	public void onDestory() {
		NB.getInstance().onDestory();
		if (NB.getInstance().isInited()) {
			mActivityAdPage.onDestroy();
		}
	}

	@Override
	public void finish() {
		NB.getInstance().finish();
		// Also closes the Baidu floating view that loginFinish opened.
		BDGameSDK.closeFloatView(sContext);
	}

	@Override
	public void onNewIntent(Intent intent) {
		NB.getInstance().onNewIntent(intent);
	}

	@Override
	public void onAttachedToWindow() {
		NB.getInstance().onAttachedToWindow();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		NB.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		NB.getInstance().onConfigurationChanged(newConfig);
	}
}
