package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/** Locks phones (smallest width under 600dp) to portrait; tablets follow the sensor. */
public class ScreenLocker {

    public static void updateLockState(Activity activity) {
        boolean phone = activity.getResources().getConfiguration().smallestScreenWidthDp < 600;
        activity.setRequestedOrientation(phone ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
