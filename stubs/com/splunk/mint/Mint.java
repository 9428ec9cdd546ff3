/*
 * Stand-in for Splunk Mint's bug-tracking client, which no package registry serves: instead of
 * reporting to the Mint service it writes what it is given to the Android log (tag "Mint").
 */
package com.splunk.mint;

import android.util.Log;

public class Mint {

    /** Reports a handled exception with its key and value to the log. */
    public static void logExceptionMessage(String key, String value, Exception exception) {
        Log.e("Mint", key + ": " + value, exception);
    }
}
