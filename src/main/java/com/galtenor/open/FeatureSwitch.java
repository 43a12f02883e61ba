package com.galtenor.open;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Switches of the launcher's features: a name is on when this build lists it.
 */
public final class FeatureSwitch {

    /** USE_LEBIAN: the launcher's own update/download service and component pre-start */
    private static final Set<String> ENABLED = new HashSet<String>(Arrays.asList("USE_LEBIAN"));

    public static boolean isEnabled(String name) {
        return ENABLED.contains(name);
    }
}
