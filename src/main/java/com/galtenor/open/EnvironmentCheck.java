package com.galtenor.open;

import android.content.Context;
import android.os.Build;

import com.galtenor.kxqp.sdk.GameUtilBuild;

/**
 * Checks of the device.
 */
public final class EnvironmentCheck {

    /** True when the device runs 64-bit code too (the component query then asks for cpu type 3, else 1). */
    public static boolean check() {
        return Build.SUPPORTED_64_BIT_ABIS != null && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    /** True when a Wi-Fi connection is up. */
    public static boolean isWifiAvailable() {
        Context context = GameUtil.getIntance().mContext;
        return context != null && GameUtilBuild.checkWifiState(context);
    }
}
