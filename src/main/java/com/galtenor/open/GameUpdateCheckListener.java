/*
 * Checkbox listener that stores the box's checked state under gameUpdate in the private
 * excl_lb_prompt preferences on every toggle; PromptChoiceListener later resets the same key to
 * false.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class GameUpdateCheckListener implements CompoundButton.OnCheckedChangeListener {
    final PromptActivity promptActivity;

    GameUpdateCheckListener(PromptActivity promptActivity) {
        this.promptActivity = promptActivity;
    }

    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences prefs = this.promptActivity.getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("gameUpdate", isChecked);
        // commit writes to disk before returning, so the choice is kept even if the process ends
        // right after.
        editor.commit();
    }
}
