package com.zenvorio.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game's first screen after the channel splash: it opens the game activity and closes.
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, BaseGameActivity.class));
		finish();
	}
}
