package com.pelnenix.util;

/**
 * Switches for debug logging, off in this build.
 */
public class DebugConstants {
    public static final boolean DEBUG = false;
    public static final boolean DEBUG_AUTHENTICATION = DEBUG;
    public static final boolean DEBUG_SYNC = DEBUG;
}
