/*
 * Writes the check box state as sdkUpdate in the private excl_lb_prompt preferences each time it
 * is toggled. SdkUpdateConfirmListener resets the same key.
 */
package com.galtenor.open;

import android.content.Context;
import android.widget.CompoundButton;

final class SdkUpdateCheckListener implements CompoundButton.OnCheckedChangeListener {

    final LBMain main;

    SdkUpdateCheckListener(LBMain main) {
        this.main = main;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        main.getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).edit()
                .putBoolean("sdkUpdate", isChecked).commit();
    }
}
