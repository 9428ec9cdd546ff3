package com.pelnenix.bearing.analytics;

import java.util.Map;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterValue;

/** Records analytics metrics; there is no analytics server, so they go to the log. */
public class AnalyticsEngine {

    static final String TAG = AnalyticsEngine.class.getSimpleName();

    /** Records an authentication metric with optional extra parameters (may be null). */
    public static void logAuthMetrics(TrackedParameterValue value, Map<String, String> extra) {
        CCLogger.log(TAG, "logAuthMetrics", extra == null ? value.name() : value.name() + " " + extra);
    }
}
