package com.pelnenix.bearing.client.navigator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.util.CCLogger;

/** Opens the app's screens from their urls (e.g. "nx://eventGuide"). */
public class Navigator {

    static final String TAG = Navigator.class.getSimpleName();

    private static final Navigator INSTANCE = new Navigator();

    public static Navigator getInstance() {
        return INSTANCE;
    }

    /** Starts this app's screen for the url of the event, with the bundle's extras and "event_oid". */
    public void openEventUrl(String eventOid, String url, Activity activity, Bundle bundle) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage(activity.getPackageName());
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra("event_oid", eventOid);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            CCLogger.warn(TAG, "openEventUrl", "No screen for " + url);
        }
    }
}
