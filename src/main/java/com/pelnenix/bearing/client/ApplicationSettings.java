/*
 * Decides whether a named feature is on. A debug override wins when one applies for the name;
 * otherwise the name is looked up in the enabled-features string array from the app resources.
 */
package com.pelnenix.bearing.client;

import com.pelnenix.app6BrF6yuxLD.R;

public class ApplicationSettings {

    /**
     * Each listed entry is trimmed and compared ignoring case, but the queried name is not
     * trimmed. For example, " Login_Update " matches "login_update". A null array gives false.
     */
    static boolean isFeatureEnabled(String featureName, String[] enabledFeatures) {
        boolean result = false;
        if (enabledFeatures != null) {
            for (String enabledFeature : enabledFeatures) {
                if (enabledFeature.trim().equalsIgnoreCase(featureName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static boolean isConfiguredFeatureEnabled(String featureName) {
        String[] enabledFeatures = ApplicationDelegate.getContext().getResources()
                .getStringArray(R.array.enabled_features);
        return isFeatureEnabled(featureName, enabledFeatures);
    }


    public static boolean isFeatureEnabled(String featureName) {
        return (DebugApplicationSettings.isOverridable(featureName)) ? DebugApplicationSettings
                .isOverriddenFeatureEnabled(featureName) : isConfiguredFeatureEnabled(featureName);
    }
}
