/*
 * Wraps a Context so subclasses can broadcast intents, look up system services by name and open
 * shared preferences through the one reference held in the context field.
 */
package com.galtenor.open;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class ContextHelper {

    Context context;

    public ContextHelper(Context context) {
        this.context = context;
    }

    public final void sendIntent(Intent intent) {
        this.context.sendBroadcast(intent);
    }

    public final Object getSystemServiceByName(String name) {
        return this.context.getSystemService(name);
    }

    public final SharedPreferences getPreferences(String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }

}
