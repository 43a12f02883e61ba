package com.belsano.helper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.Map;

/**
 * What a channel adapter offers the game.
 */
public interface BELSANOInterface {

	void registerListener(Context context, NBResult gameNBResult);

	void init(Context context, NBResult gameNBResult);

	void login();

	void submitServerAndRole(NBServerRoleSubmitTypes submitType, Map<String, String> info);

	void pay(NBPayInfo payInfo);

	void logout();

	void switchAccount();

	void exit();

	boolean isExitGame();

	void openForum();

	void openUserCenter();

	void onStart();

	void onRestart();

	void onPause();

	void onResume();

	void onStop();

	void onDestory();

	void finish();

	void onNewIntent(Intent intent);

	void onAttachedToWindow();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onConfigurationChanged(Configuration newConfig);
}
