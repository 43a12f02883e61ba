/*
 * Checkbox listener that stores each change of the checkbox as the gameUpdate flag in the
 * excl_lb_prompt preferences.
 */
package com.galtenor.open.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class GameUpdatePromptCheckListener implements CompoundButton.OnCheckedChangeListener
{

	final NextChapter activity;
	
	GameUpdatePromptCheckListener(NextChapter _activity)
	{
		activity = _activity;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked)
	{
		// The preferences are looked up again on every change, so no reference to them is kept
		// between clicks.
		SharedPreferences spf = activity.getSharedPreferences(
				"excl_lb_prompt", Context.MODE_PRIVATE);
		// Commits the checkbox state synchronously; the update listeners later write false here.
		spf.edit().putBoolean("gameUpdate", isChecked)
				.commit();
	}

}
