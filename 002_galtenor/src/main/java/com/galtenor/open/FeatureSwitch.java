package com.galtenor.open;

/**
 * Switches of the launcher's features. SKELETON
 */
public final class FeatureSwitch {

    public static boolean isEnabled(String name) {
        return false;
    }
}
