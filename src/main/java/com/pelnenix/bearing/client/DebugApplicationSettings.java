package com.pelnenix.bearing.client;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Debug overrides of single feature flags, kept in the "debug_settings" preferences under the
 * feature's name.
 */
public class DebugApplicationSettings {

    private static SharedPreferences preferences() {
        return ApplicationDelegate.getContext().getSharedPreferences("debug_settings", Context.MODE_PRIVATE);
    }

    public static boolean isOverridable(String featureName) {
        return preferences().contains(featureName);
    }

    public static boolean isOverriddenFeatureEnabled(String featureName) {
        return preferences().getBoolean(featureName, false);
    }
}
