package com.pelnenix.bearing.client.util.db;

import android.content.ContentResolver;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;

/**
 * Content URIs of the event's stored entities, used to notify observers of changes.
 */
public class EventContentProvider {

    public static final String AUTHORITY = "com.pelnenix.app6BrF6yuxLD.provider";

    /**
     * content://AUTHORITY/events/{event oid}/{entity}
     */
    public static Uri.Builder buildEntityUri(Event event, String entity) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY)
                .appendPath("events").appendPath(event.getOid()).appendPath(entity);
    }
}
