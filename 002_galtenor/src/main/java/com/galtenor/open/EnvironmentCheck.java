package com.galtenor.open;

/**
 * Checks of the device. SKELETON
 */
public final class EnvironmentCheck {

    public static boolean check() {
        return false;
    }

    public static boolean isWifiAvailable() {
        return false;
    }
}
