/*
 * Wraps a Uri.Builder for per-event API endpoints of the form {base}/api/v3/events/{oid}/{path}.
 * The constructor binds the builder to the selected event. With none selected, the builder stays
 * null, every append is skipped and toString gives an empty string, which callers can detect with
 * isInitialized.
 */
package com.pelnenix.bearing.client.global.service;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.app6BrF6yuxLD.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.Event;

/**
 * Builds API URLs under the cc_api_base_url setting. A builder for the selected event is not
 * initialized while no event is selected.
 */
public class CompassUriBuilder {

    /**
     * Each type gives the path segment added after the event oid; for example,
     * V3_ATTENDEE_LIST_URL gives …/events/{oid}/attendees.
     */
    public enum UrlType {
        V3_ATTENDEE_LIST_URL("attendees"),
        V3_ATTENDEE_DIRECTORY_URL("attendee_directory");

        private final String path;

        UrlType(String path) {
            this.path = path;
        }
    }

    private Uri.Builder builder;

    public CompassUriBuilder(UrlType type) {
        String eventOid = Event.getSelectedEventOid();
        if (!TextUtils.isEmpty(eventOid)) {
            builder = eventUri(eventOid).appendPath(type.path);
        }
    }

    public static String getAuthenticationUrl(String eventOid, String redirectUrl) {
        // Builds on the given oid rather than the selected one, so it does not depend on which
        // event is selected.
        return eventUri(eventOid).appendPath("authentication")
                .appendQueryParameter("redirect_url", redirectUrl).build().toString();
    }

    private static Uri.Builder eventUri(String eventOid) {
        String base = ApplicationDelegate.getContext().getString(R.string.cc_api_base_url);
        // The fixed prefix is added as already-encoded text, while the oid goes through appendPath
        // and is encoded as one segment.
        return Uri.parse(base).buildUpon().appendEncodedPath("api/v3/events").appendPath(eventOid);
    }

    /** Null values are left out. */
    public void appendQueryParameter(String key, String value) {
        if (builder != null && value != null) {
            builder.appendQueryParameter(key, value);
        }
    }

    public void appendAccessToken() {
        // The token is added only when it is present and not expired; otherwise the URL is built
        // without it.
        if (AuthenticationHelper.isAuthenticated()) {
            appendQueryParameter("access_token", AuthenticationHelper.getLocalAccessToken());
        }
    }

    public boolean isInitialized() {
        return builder != null;
    }

    /** The URL, or "" when not initialized. */
    @Override
    public String toString() {
        return builder != null ? builder.build().toString() : "";
    }
}
