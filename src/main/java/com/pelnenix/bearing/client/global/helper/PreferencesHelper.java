/*
 * Writes the is_first_load flag to the default shared preferences; apply() writes asynchronously,
 * so the call returns before the value reaches disk.
 */
package com.pelnenix.bearing.client.global.helper;

import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * App-wide flags in the default preferences.
 */
public class PreferencesHelper {

    public static void setIsFirstLoad(boolean isFirstLoad) {
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putBoolean("is_first_load", isFirstLoad).apply();
    }
}
