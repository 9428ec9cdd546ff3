/*
 * Robolectric tests of ApplicationSettings feature flags. A listed feature reads as on and an
 * unlisted one as off. Boolean entries in the debug_settings preferences override either way,
 * while isConfiguredFeatureEnabled still reports the configured value. The overload with an
 * explicit list matches trimmed, case-insensitive whole names and treats a null list as off.
 */
package com.pelnenix.bearing.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationSettingsTest {

    @Test
    public void listedFeaturesAreOnAndDebugOverridesWinBothWays() {
        assertTrue(ApplicationSettings.isFeatureEnabled("login_update"));
        assertFalse(ApplicationSettings.isFeatureEnabled("android_attendee_directory"));

        // commit writes synchronously, so the next lookups already see both overrides.
        ApplicationDelegate.getContext().getSharedPreferences("debug_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("login_update", false).putBoolean("android_attendee_directory", true).commit();
        assertFalse(ApplicationSettings.isFeatureEnabled("login_update"));
        assertTrue(ApplicationSettings.isFeatureEnabled("android_attendee_directory"));
        assertTrue(ApplicationSettings.isConfiguredFeatureEnabled("login_update"));
    }

    @Test
    public void configuredEntriesAreTrimmedAndCaseInsensitive() {
        assertTrue(ApplicationSettings.isFeatureEnabled("login_update", new String[]{"  Login_Update "}));
        assertFalse(ApplicationSettings.isFeatureEnabled("login", new String[]{"login_update"}));
        assertFalse(ApplicationSettings.isFeatureEnabled("login_update", null));
    }
}
