package com.pelnenix.util.analytics;

/**
 * Values of the tracked analytics parameters.
 */
public enum TrackedParameterValue {
    AUTH_ACTION_SIGN_UP,
    AUTH_ACTION_IGNORE
}
