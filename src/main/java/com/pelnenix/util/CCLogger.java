/*
 * Wraps android.util.Log, prefixing messages with the method name and a space; e.g. log(TAG,
 * "sync", "done") writes "sync done" at debug level.
 */
package com.pelnenix.util;

import android.util.Log;

/**
 * The app's logging: each message names the method it comes from.
 */
public class CCLogger {

    public static void log(String tag, String method, String msg) {
        Log.d(tag, method + " " + msg);
    }

    public static void verbose(String tag, String method, String msg) {
        Log.v(tag, method + " " + msg);
    }

    /**
     * The only overload without a method prefix; the message is logged as given.
     */
    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String method, String msg) {
        Log.w(tag, method + " " + msg);
    }

    public static void error(String tag, String method, String msg) {
        Log.e(tag, method + " " + msg);
    }

    public static void error(String tag, String method, String msg, Throwable throwable) {
        Log.e(tag, method + " " + msg, throwable);
    }
}
