/*
 * Wraps android.util.Log in static helpers that pass each call straight through and return Log's
 * result. The wtf variants also report to the Mint tracker when its class was found at class load.
 * The level flags are derived once from LOGLEVEL, and none of the methods here read them.
 */
package com.zenlavo.pollingsdk.utils;

import android.util.Log;

import com.splunk.mint.Mint;

public class Logger {

    /**
     * With LOGLEVEL 5, only WTF is true (5 < 6); E is false because 5 < 5 fails, and so are all
     * lower flags. The flags are computed once at class initialization, so changing LOGLEVEL later
     * does not update them.
     */
    static int LOGLEVEL = 5;
    public static boolean WTF = LOGLEVEL < 6;
    public static boolean E = LOGLEVEL < 5;
    public static boolean W = LOGLEVEL < 4;
    public static boolean I = LOGLEVEL < 3;
    public static boolean D = LOGLEVEL < 2;
    public static boolean V = LOGLEVEL < 1;
    private static final String TAG = "CVT_Polling" + String.valueOf(Logger.class);

    public static final boolean BUG_TRACKER_ENABLED = bugTrackingAvailable();

    private static boolean bugTrackingAvailable() {
        boolean mintAvailable = false;
        try {
            // Looking the class up by name turns a missing Mint library into a caught
            // ClassNotFoundException rather than a failure.
            Class.forName("com.splunk.mint.Mint");
            mintAvailable = true;
        } catch (ClassNotFoundException ex) {
            // Mint is not bundled with the app
        }

        return mintAvailable;
    }

    public static int v(String tag, String msg) {
        return Log.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return Log.i(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        return Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(tag, msg, tr);
    }

    public static int wtf(String tag, String msg) {
        if (BUG_TRACKER_ENABLED) {
            Mint.logExceptionMessage(
                    tag, msg,
                    new LogEventExceptionWrapper(msg));
        }

        return Log.wtf(tag, msg, null);
    }

    public static int wtf(String tag, Exception exception) {
        if (BUG_TRACKER_ENABLED) {
            Mint.logExceptionMessage(
                    tag, null,
                    exception);
        }

        // exception must not be null, because getMessage is called on it without a check.
        return Log.wtf(tag, exception.getMessage(), exception);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        if (BUG_TRACKER_ENABLED && tr != null) {
            // Rebuilds tr as a plain Exception with its message and stack trace, but its cause
            // chain is not copied. A null tr skips Mint and still reaches Log.
            Exception exception = new Exception(tr.getMessage());
            exception.setStackTrace(tr.getStackTrace());
            Mint.logExceptionMessage(
                    tag, msg,
                    exception);
        }

        return Log.wtf(tag, msg, tr);
    }

    public static int wtf(String tag, String msg, Exception exception) {
        if (BUG_TRACKER_ENABLED) {
            Mint.logExceptionMessage(
                    tag, msg,
                    exception);
        }

        return Log.wtf(tag, msg, exception);
    }

    private static class LogEventExceptionWrapper extends Exception {
        public LogEventExceptionWrapper(String detailMessage) {
            super(detailMessage);
        }
    }
}
