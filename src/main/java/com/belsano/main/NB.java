package com.belsano.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.helper.NBUtils;
import com.belsano.server.NBServer;

import java.util.HashMap;
import java.util.Map;

/**
 * The NB platform core under the channel adapter. Its settings are the manifest meta-data
 * NB_GAME_ID and NB_PFID. Result codes: initBefore 102 (101 without the settings), initAfter
 * 100/101; loginBefore 202/201, loginAfter 200 with "uid" and "token" from NB's server, else 201;
 * pay 302 with the order NB's server created, 303 when it refused the order, 304 when NB's server
 * settled it itself. The server's answers arrive later on the main thread.
 */
public class NB {

	private static final String TAG = "NB";
	private static NB sInstance = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Context mContext;
	private int mGameId;
	private String mPFid;
	private boolean mInited = false;
	private boolean mLogined = false;
	private String mUid;
	private String mToken;
	private boolean mPaying = false;
	private final Map<String, String> mRole = new HashMap<String, String>();

	private NB() {
	}

	public static synchronized NB getInstance() {
		if (sInstance == null) {
			sInstance = new NB();
		}
		return sInstance;
	}

	// ///////////////////////////////////////////初始化//////////////////////////////////////////////////

	public void initBefore(Activity activity, NBResult nbResult) {
		mContext = activity.getApplicationContext();
		mGameId = 0;
		mPFid = null;
		try {
			Bundle metaData = activity.getPackageManager().getApplicationInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
			mGameId = metaData.getInt("NB_GAME_ID");
			// aapt stores a number-only value as an integer, so it is read as an Object.
			Object pfid = metaData.get("NB_PFID");
			mPFid = pfid == null ? null : pfid.toString();
		} catch (Exception e) {
			NBUtils.log(TAG, "读取NB配置失败:" + e);
		}
		if (mGameId == 0 || TextUtils.isEmpty(mPFid)) {
			NBUtils.log(TAG, "!!!缺少NB_GAME_ID或NB_PFID!!!");
			mPFid = null;
			nbResult.onResult(101, NBResult.DEFAULT_RESULT);
		} else {
			nbResult.onResult(102, NBResult.DEFAULT_RESULT);
		}
	}

	public void initAfter(NBResult nbResult) {
		if (mPFid == null) {
			nbResult.onResult(101, NBResult.DEFAULT_RESULT);
		} else {
			mInited = true;
			Map<String, String> result = new HashMap<String, String>();
			result.put("pfid", mPFid);
			nbResult.onResult(100, result);
		}
	}

	public boolean isInited() {
		return mInited;
	}

	public String getPFid() {
		return mPFid;
	}

	// ///////////////////////////////////////////登录//////////////////////////////////////////////////

	public void loginBefore(NBResult nbResult) {
		nbResult.onResult(mInited && !mLogined ? 202 : 201, NBResult.DEFAULT_RESULT);
	}

	public void loginAfter(Map<String, String> pfParams, final NBResult nbResult) {
		final Map<String, String> session = mInited ? NBServer.signIn(mGameId, mPFid,
				pfParams.get("openid")) : null;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (session == null) {
					NBUtils.log(TAG, "NB登录失败");
					nbResult.onResult(201, NBResult.DEFAULT_RESULT);
				} else {
					mUid = session.get("uid");
					mToken = session.get("token");
					mLogined = true;
					nbResult.onResult(200, session);
				}
			}
		});
	}

	public boolean isLogined() {
		return mLogined;
	}

	public String getPFUid() {
		return mUid;
	}

	public String getNBToken() {
		return mToken;
	}

	public void logout() {
		if (mToken != null) {
			NBServer.signOut(mToken);
		}
		mLogined = false;
		mUid = null;
		mToken = null;
	}

	// ////////////////////////////////////////////角色上传/////////////////////////////////////////

	public void submitServerAndRole(NBServerRoleSubmitTypes submitType, Map<String, String> info) {
		NBUtils.log(TAG, "submitServerAndRole:" + submitType);
		mRole.putAll(info);
	}

	public String getServerId() {
		return mRole.get("serverId");
	}

	public String getServerName() {
		return mRole.get("serverName");
	}

	public String getRoleId() {
		return mRole.get("roleId");
	}

	public String getRoleName() {
		return mRole.get("roleName");
	}

	public String getRoleLevel() {
		return mRole.get("roleLevel");
	}

	public String getRoleCreateTime() {
		return mRole.get("roleCreateTime");
	}

	// ////////////////////////////////////////支付////////////////////////////////////////////////

	/** An order is open from this call until NB's server has answered it. */
	public void pay(NBPayInfo payInfo, final NBResult nbResult) {
		mPaying = true;
		final Map<String, String> order = NBServer.createOrder(mGameId, mToken,
				payInfo.getCpOrderId(), payInfo.getGoodsId(), payInfo.getOrderAmount());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mPaying = false;
				if (order == null) {
					NBUtils.log(TAG, "NB订单创建失败");
					nbResult.onResult(303, NBResult.DEFAULT_RESULT);
				} else {
					nbResult.onResult("1".equals(order.get("settled")) ? 304 : 302, order);
				}
			}
		});
	}

	public boolean isPaying() {
		return mPaying;
	}

	// //////////////////////////////////////////退出//////////////////////////////////////////////////

	public void exit() {
		NBUtils.log(TAG, "NB退出");
		logout();
		mInited = false;
	}

	// ////////////////////////////////////////其他功能//////////////////////////////////////////

	public void openForum() {
		openPage(ConstNB.FORUM_URL + "?gameId=" + mGameId);
	}

	public void openUserCenter() {
		if (!mLogined) {
			NBUtils.log(TAG, "!!!用户中心:请先登录帐号!!!");
			return;
		}
		openPage(ConstNB.USER_CENTER_URL + "?gameId=" + mGameId + "&uid=" + Uri.encode(mUid));
	}

	private void openPage(String url) {
		if (mContext == null) {
			NBUtils.log(TAG, "!!!请先初始化!!!");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	// ////////////////////////////////////////生命周期//////////////////////////////////////////
	// NB keeps no state of its own per activity step.

	public void onStart() {
	}

	public void onRestart() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void onDestory() {
	}

	public void finish() {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onAttachedToWindow() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}
}
