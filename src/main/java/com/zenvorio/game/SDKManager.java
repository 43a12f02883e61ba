/*
 * Connects a Unity game to a login and payment library reached through BELSANO.getInstance().
 * Activity lifecycle events are passed straight through to that library. Init, login, logout and
 * pay calls are posted to m_Handler. Their outcomes come back through the one NBResult callback
 * built in InitSDK, which updates the shared login fields (m_HasInit, m_IsLogin, m_Uid, m_Token)
 * and reports to the Unity object "SDKHandler" via UnitySendMessage. StartPay and the getters read
 * those fields, so paying does nothing until a login result has arrived through that callback.
 */
package com.zenvorio.game;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.belsano.helper.NBPayInfo;
import com.belsano.helper.NBResult;
import com.belsano.helper.NBServerRoleSubmitTypes;
import com.belsano.main.BELSANO;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKManager extends BaseSDKManager{
	
	private static final String LOG_TAG = "SDKManager";	
	/**
	 * Created lazily by Instance(). Every later call returns this same object.
	 */
	private static SDKManager s_Instance = null;
	public static final boolean NEED_SHOW_SPLASH_IMAGE = false;
	
	/**
	 * Set to true only by result code 100 and read by IsInit.
	 */
	private boolean m_HasInit = false;
    /**
     * Becomes true on result 200 and false on result 400. StartPay checks it, and the login branch
     * uses its earlier value to choose which Unity message to send.
     */
    private boolean m_IsLogin = false;
    /**
     * Holds "pfUid" from a login result. It starts as "" and becomes null after a logout result,
     * so GetSID can return either.
     */
    private String m_Uid = "";
    private String m_UserName = "";
    private String m_Token = "";
    private String m_OrderId = "";
    
    private boolean m_IsPaySuccess = false;
    private int m_PayResult = -1;
    /**
     * Unity method names used only by the result-100 branch to report the channel id.
     */
    private String METHOD_SETCMREVIEW = "SetCMReviewMode";
    private String METHOD_SETSUBCHANNELID = "SetSubChannelID";
    //游戏的SDK信息，在配置文件里面获取
    private int m_GameID = 0;
    
    //SDK账号、密钥相关
    private static final String APP_ID ="";
	private static final String APP_KEY ="";
   
	private static final String CHANNEL_ID = "";
	
	/**
	 * The first call creates the instance and later calls return it unchanged.
	 */
	public static SDKManager Instance()
	{
		if(s_Instance == null)
			s_Instance = new SDKManager();
		
		return s_Instance;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.i(LOG_TAG, "Template 工程");
		
		//获取游戏的SDK相关信息，配置在xml文件里面
        ApplicationInfo aInfo = null;
        try 
        {
        	// GET_META_DATA is needed so that aInfo.metaData is filled with the manifest
        	// meta-data.
        	aInfo = m_Activity.getPackageManager().getApplicationInfo(m_Activity.getPackageName(), PackageManager.GET_META_DATA);
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
			e.printStackTrace();
		}
        // Bundle.getInt returns 0 when "NB_GAME_ID" is absent or not an integer, so m_GameID stays
        // 0 in that case.
        m_GameID = aInfo.metaData.getInt("NB_GAME_ID");
        Log.i(LOG_TAG, " GameID == " + m_GameID);
	}
	


	/**
	 * Each lifecycle override below forwards to the same-named BELSANO method. onDestroy calls
	 * onDestory, and onSaveInstanceState does nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		BELSANO.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		BELSANO.getInstance().onConfigurationChanged(newConfig);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		
	}

	@Override
	public void onPause() {
		BELSANO.getInstance().onPause();
	}

	@Override
	public void onResume() {
		BELSANO.getInstance().onResume();
	}

	@Override
	public void onStop() {
		BELSANO.getInstance().onStop();
	}

	@Override
	public void onStart() {
		BELSANO.getInstance().onStart();
	}

	@Override
	public void onDestroy() {
		BELSANO.getInstance().onDestory();
	}

	@Override
	public void onRestart() {
		BELSANO.getInstance().onRestart();
	}
	
	@Override
	public void onNewIntent(Intent intent)
    {
        BELSANO.getInstance().onNewIntent(intent);
    }

	@Override
	public void onAttachedToWindow() {
		BELSANO.getInstance().onAttachedToWindow();
	}

	@Override
	public void finish() {
		BELSANO.getInstance().finish();
	}

	/**
	 * The orientation and log level arguments are accepted and ignored.
	 */
	@Override
	public void SetOrientation(int ori) 
	{
		
	}

	@Override
	public void SetLogLevel(int level) 
	{
		
	}

	@Override
	public void InitSDK(String appId, String appKey, String channelId) 
	{
		 Log.i(LOG_TAG, "## InitSDK");
		 // Captured as a final local so the posted Runnable can pass it to init.
		 final Context context=m_Activity;
		 // Handles every result code from init (100/101), login (200/201), pay (300/301), logout
		 // (400/401) and exit (500). Values are read from the result map by key. Unlisted codes
		 // fall to default and are ignored.
		 NBResult gameNBResult = new NBResult() 
         {
             @Override
             public void onResult(int nbResultCode, Map<String, String> result) 
             {
                 switch (nbResultCode) 
                 {
                     case 100: // 初始化成功
                     {
                         String pfid = result.get("pfid");
                         Log.d(LOG_TAG, "初始化成功:" + pfid);
                         //CM 渠道标识
                        if(pfid == null || pfid.isEmpty())
                        {
                        	UnityPlayer.UnitySendMessage("SDKHandler", METHOD_SETSUBCHANNELID, "Error");
                        }
                        else if("998".equals(pfid))
                        {
                        	Log.i(LOG_TAG, "## 998");
                        	UnityPlayer.UnitySendMessage("SDKHandler", METHOD_SETCMREVIEW, "0");
                        	UnityPlayer.UnitySendMessage("SDKHandler", METHOD_SETSUBCHANNELID, pfid);
                        }
                        else
                        {
                        	UnityPlayer.UnitySendMessage("SDKHandler", METHOD_SETSUBCHANNELID, pfid);
                        }
                        m_HasInit = true;
                     }
                     break;
                     case 101: // 初始化失败
                     {
                         Log.d(LOG_TAG, "初始化失败");
                     }
                     break;
                     case 200: // 登录成功
                     {
                         // The flag is read before it is set to true. A first login sends
                         // OnSDKLoginResult "0", while a 200 that arrives when already logged in
                         // sends OnSDKLogout "0" instead.
                         boolean isPreLogin = m_IsLogin;
                         m_Uid = result.get("pfUid");
                         m_Token = result.get("pfToken");
                         Log.d(LOG_TAG, "登录成功:" + m_Uid);
                         m_IsLogin = true;
                         
                         if(isPreLogin == false)
                         {
                        	 UnityPlayer.UnitySendMessage("SDKHandler", "OnSDKLoginResult", "0");
                         }
                         else
                         {
                        	 UnityPlayer.UnitySendMessage("SDKHandler", "OnSDKLogout", "0");
                         }
                     }
                     break;
                     case 201: // 登录失败
                     {
                         Log.d(LOG_TAG, "登录失败");
                         // Unity receives "1" for a failed login and "0" for a successful one.
                         UnityPlayer.UnitySendMessage("SDKHandler", "OnSDKLoginResult","1");
                     }
                     break;
                     case 300: // 支付成功
                     {
                    	 // The order id is only logged, and Unity gets just OnSDKPayResult "0". A
                    	 // 301 failure sends nothing to Unity.
                    	 String cpOrderId = result.get("cpOrderId");
                         Log.d(LOG_TAG, "支付成功:订单号:" + cpOrderId);
                         UnityPlayer.UnitySendMessage("SDKHandler", "OnSDKPayResult", "0");
                     }
                     break;
                     case 301: // 支付失败
                     {
                    	 String cpOrderId = result.get("cpOrderId");
                         Log.d(LOG_TAG, "支付失败:订单号:" + cpOrderId);
                     }
                     break;
                     case 400: // 登出成功
                     {
                         Log.d(LOG_TAG, "登出成功");
                         // 清除登录缓存
                         m_Uid = null;
                         // m_Uid and m_Token are cleared to null rather than "", so GetSID and
                         // GetToken return null after a logout.
                         m_IsLogin = false;
                         m_Token = null;
                         UnityPlayer.UnitySendMessage("SDKHandler", "OnSDKLogout", "0");
                     }
                     break;
                     case 401: // 登出失败
                     {
                         Log.d(LOG_TAG, "登出失败");
                     }
                     break;
                     case 500: // SDK退出
                     {
                         Log.d(LOG_TAG, "SDK已成功退出");
                         // System.exit(0) ends the process right after finish, so the break below
                         // is never reached in this case.
                         m_Activity.finish();
                         System.exit(0);
                     }
                     break;
                     default:
                     {
                         break;
                     }
                 }
             }
         };

        // 初始化SDK
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
              BELSANO.getInstance().init(context, gameNBResult);
            }
        });
	}


	@Override
	public void Login() 
	{
		Log.i(LOG_TAG, "## LoginSDK");
		 // 登录
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                BELSANO.getInstance().login();
            }
        });
	}
	
	@Override
	public void Logout() 
	{
		Log.i(LOG_TAG, "## Logout");
		 // 登出
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                BELSANO.getInstance().logout();
            }
        });		
	}

	
	@Override
	public void UploadUserInfo(String userData) 
	{
		Log.i(LOG_TAG, "## UploadUserInfo");
		Log.i(LOG_TAG, userData);
		// getInt and getString throw when a key is missing or has the wrong type, so all seven
		// fields must be present for every type. Any failure logs a message and returns without
		// submitting. Unlike Login, this runs on the caller's thread rather than being posted.
		int nType;
		int nServerId;
		String serverName;
		String roleId;
		String rolename;
		int roleLevel;
		int roleCreateTime;
		//解析数据
		try
		{
			JSONObject  jsonUserData = new JSONObject(userData);
        	//type: 0选服 1创角 2选角 3进入游戏 4升级
        	nType = jsonUserData.getInt("type");
        	nServerId = jsonUserData.getInt("serverId");
        	serverName = jsonUserData.getString("serverName");
        	roleId = jsonUserData.getString("roleId");
        	rolename = jsonUserData.getString("roleName");
        	roleLevel = jsonUserData.getInt("roleLevel");
        	roleCreateTime = jsonUserData.getInt("roleCreateTime");
		}catch(Exception e)
		{
			Log.i(LOG_TAG, "## UploadUserInfo read Json Fail");
			return;
		}
    	//开始处理数据
    	Map<String, String> roleData = new HashMap<String, String>();
    	// Maps the type to a submission kind: 0 sends only server fields, 1 creates a role, and 2,
    	// 3 and 4 send the full role data. Any other type submits nothing. For example, type 0
    	// with serverId 5 and serverName "S5" submits {serverId:"5", serverName:"S5"}.
    	switch(nType)
    	{
    		case 0:
    		{
    			roleData.put("serverId", String.valueOf(nServerId));
	            roleData.put("serverName", serverName);
	            BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.SELECT_SERVER, roleData);
    		}
    		break;
    		case 1:
    		{
    			roleData.put("serverId", String.valueOf(nServerId));
	            roleData.put("serverName", serverName);
	            roleData.put("roleId", roleId);
	            roleData.put("roleName", rolename);
	            // For role creation the level is fixed at "1", whatever roleLevel holds.
	            roleData.put("roleLevel", "1");
	            roleData.put("roleCreateTime", String.valueOf(roleCreateTime));
	            // cpUid is filled with the same value as roleId.
	            roleData.put("cpUid", roleId);
	            BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.CREATE_ROLE, roleData);
    		}
    		break;
    		case 2:
    		{
    			roleData.put("serverId", String.valueOf(nServerId));
	            roleData.put("serverName", serverName);
	            roleData.put("roleId", roleId);
	            roleData.put("roleName", rolename);
	            roleData.put("roleLevel", String.valueOf(roleLevel));
	            roleData.put("roleCreateTime", String.valueOf(roleCreateTime));
	            roleData.put("cpUid", roleId);
	            BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.SELECT_ROLE, roleData);
    		}
    		break;
    		case 3:
    		{
    			roleData.put("serverId", String.valueOf(nServerId));
	            roleData.put("serverName", serverName);
	            roleData.put("roleId", roleId);
	            roleData.put("roleName", rolename);
	            roleData.put("roleLevel", String.valueOf(roleLevel));
	            roleData.put("roleCreateTime", String.valueOf(roleCreateTime));
	            roleData.put("cpUid", roleId);
	            BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ENTER_GAME, roleData);
    		}
    		break;
    		case 4:
    		{
    			roleData.put("serverId", String.valueOf(nServerId));
	            roleData.put("serverName", serverName);
	            roleData.put("roleId", roleId);
	            roleData.put("roleName", rolename);
	            roleData.put("roleLevel", String.valueOf(roleLevel));
	            roleData.put("roleCreateTime", String.valueOf(roleCreateTime));
	            roleData.put("cpUid", roleId);
	            BELSANO.getInstance().submitServerAndRole(NBServerRoleSubmitTypes.ROLE_LEVELUP, roleData);
    		}
    		break;
    	}
	}

	@Override
	public boolean IsInit() 
	{
		return m_HasInit;
	}

	@Override
	public boolean IsLogin() 
	{
		return m_IsLogin;
	}

	@Override
	public String GetSID() 
	{
		// Returns the login's "pfUid", which is not a separate session id.
		return m_Uid;
	}

	@Override
	public String GetUserName() 
	{
		return m_UserName;
	}
	
	@Override
	public String GetToken()
	{
		return m_Token;
	}
	
	public int GameID()
	{
		return m_GameID;
	}
		
	public int GetPayResult()
	{
		return m_PayResult;
	}

	@Override
	public void StartPay(String payJsonData) 
	{
		// Without a login result this returns before parsing, and nothing is sent to the library
		// or to Unity.
		if(m_IsLogin == false)
		{
			Log.e(LOG_TAG, "Pay Error Before Login");
			return;
		}
		Log.e(LOG_TAG, payJsonData);
		//开始解析充值信息
        String orderId;
        String productId;
        String productName;
        int money;
        try {
            JSONObject jsonObj = new JSONObject(payJsonData);
            orderId = jsonObj.getString("orderId");
            productId = jsonObj.getString("productId");
            productName = jsonObj.getString("productName");
            // JSONObject.getInt truncates decimals and converts numeric strings, so "money": 6.5
            // becomes 6 and "6" becomes 6.
            money = jsonObj.getInt("money");
        } catch (JSONException e1) {
            e1.printStackTrace();
            Log.i(LOG_TAG, "doSdkPay Parse payJsonData failed " + payJsonData);
            return;
        }
		
	    // Declared final so the posted Runnable can capture it.
	    final NBPayInfo payInfo = new NBPayInfo();
	    payInfo.setCpOrderId(orderId);
	    payInfo.setGoodsId(productId);
	    payInfo.setGoodsName(productName);
	    // The goods description reuses the product name.
	    payInfo.setGoodsDesc(productName);
	    payInfo.setOrderAmount(money);
        m_Handler.post(new Runnable() 
        {
            @Override
            public void run() 
            {
                BELSANO.getInstance().pay(payInfo);
            }
        });
	}

	
	@Override
	public void BackPressed() {
		Log.i(LOG_TAG, "BackPressed");
		m_Handler.post(new Runnable() {
			@Override
			public void run() {
				// The check runs on m_Handler's thread. When isExitGame is true, exit is called,
				// and that can later lead to result 500. Otherwise Unity gets OnBackPressed "0"
				// and handles the back press itself.
				if(BELSANO.getInstance().isExitGame())
				{
					BELSANO.getInstance().exit();
				}
				else
				{
		            UnityPlayer.UnitySendMessage("SDKHandler", "OnBackPressed", "0");
				}
			}
		});
	}

	
	@Override
	public void OnApplicationQuit() 
	{
		Log.i(LOG_TAG, "## OnGameOver");
		// Called directly rather than posted, so exit runs on the caller's thread. GameOver below
		// does the same.
		BELSANO.getInstance().exit();		
	}


	@Override
	public void GameOver() 
	{
		Log.i(LOG_TAG, "## OnGameOver");
		BELSANO.getInstance().exit();	
	}
	
	public void Share(String path)
	{
	       Uri imageUri = Uri.fromFile(new File(path));
	       Intent intent = new Intent();
	       intent.setAction(Intent.ACTION_SEND); //设置分享行为
	       intent.putExtra(Intent.EXTRA_STREAM, imageUri);//添加分享内容
	       intent.setType("image/*"); //设置分享内容的类型
	       // The chooser titled "share" lets the user pick the receiving app for the image.
	       m_Activity.startActivity(Intent.createChooser(intent, "share"));
	}

	
}
