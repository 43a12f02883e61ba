package com.example.shenyang;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.BDGameSDKSetting;
import com.baidu.gamesdk.IResponse;
import com.cm.lnwy.baidu.R;
import com.zenvorio.game.StartActivity;
import com.belsano.helper.NBUtils;

public class ShenyangActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shenyang);
		
		// 调用百度SDK接口
		BDGameSDKSetting mBDGameSDKSetting = new BDGameSDKSetting();
		mBDGameSDKSetting.setAppID(0);
		mBDGameSDKSetting.setAppKey("YOUR_BAIDU_APP_KEY");
		mBDGameSDKSetting.setDomain(BDGameSDKSetting.Domain.RELEASE);
		mBDGameSDKSetting.setOrientation(BDGameSDKSetting.Orientation.LANDSCAPE);
		// The SDK reports the init result here; the app only moves on from this screen when that
		// result arrives.
		BDGameSDK.init(this, mBDGameSDKSetting, new IResponse<Void>() {

			@Override
			public void onResponse(int resultCode, String resultDesc,
					Void extraData) {

				switch (resultCode) {
				// Only code 0 counts as success. Any other code is logged and the app stays on
				// this screen.
				case 0:
					/*
					 * 初始化成功,进入游戏
					 */
					NBUtils.log("BELSANO", "百度初始化成功");
					BDGameSDK.getAnnouncementInfo(ShenyangActivity.this);
					NBUtils.log("BELSANO", "百度公告已获取");
					Intent i = new Intent(ShenyangActivity.this, StartActivity.class);
					startActivity(i);
					// This screen is closed so Back from the game does not return to it.
					finish();
					break;
				default:
					NBUtils.log("BELSANO", "百度初始化失败");
					break;
				}
			}
		});

		
	}

	
}
