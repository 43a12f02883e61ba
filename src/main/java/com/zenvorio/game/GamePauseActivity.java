package com.zenvorio.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cm.lnwy.baidu.R;

/**
 * Covers the game after the screen went off; a touch closes it and returns to the game.
 */
public class GamePauseActivity extends Activity {

	// How many pause screens exist now.
	public static int INSTANCE_COUNT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		++INSTANCE_COUNT;
		TextView text = new TextView(this);
		text.setText(R.string.game_paused);
		setContentView(text);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finish();
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		--INSTANCE_COUNT;
	}
}
