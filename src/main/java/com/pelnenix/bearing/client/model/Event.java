/*
 * Models an event row of the app database: its oid, a secret string and whether its data has been
 * downloaded. The selected event is only an oid in the default preferences, read on each call, and
 * getSelectedEvent loads the matching stored row. Events move between screens as Parcelables,
 * written as oid, secret and a 0/1 flag, in that order.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * An event; the app's selected one is named in the default preferences.
 */
public class Event extends SyncObject implements Parcelable {

    private final String eventSecret;
    private final boolean downloaded;

    public Event(String oid, String eventSecret, boolean downloaded) {
        super(oid);
        this.eventSecret = eventSecret;
        this.downloaded = downloaded;
    }

    public String getEventSecret() {
        return eventSecret;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public static String getSelectedEventOid() {
        // Null when no event has been selected.
        return PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).getString("selected_event_oid", null);
    }

    /**
     * The stored selected event, or null.
     */
    public static Event getSelectedEvent() {
        // A selected oid with no stored row also gives null, since findFirstByOid finds nothing.
        return findFirstByOid(Event.class, getSelectedEventOid());
    }

    @Override
    ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("oid", getOid());
        values.put("event_secret", eventSecret);
        // Stored and parceled as 1 or 0; any nonzero value reads back as true.
        values.put("downloaded", downloaded ? 1 : 0);
        return values;
    }

    static Event fromCursor(Cursor c) {
        return new Event(c.getString(c.getColumnIndexOrThrow("oid")), c.getString(c.getColumnIndexOrThrow("event_secret")),
                c.getInt(c.getColumnIndexOrThrow("downloaded")) != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getOid());
        dest.writeString(eventSecret);
        dest.writeInt(downloaded ? 1 : 0);
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {

        @Override
        public Event createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order of
            // oid, secret, flag.
            return new Event(in.readString(), in.readString(), in.readInt() != 0);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
