/*
 * Stores per-event name/value text in the event_settings table of the app database, scoped by the
 * selected event's oid, which is read on each call. While no event is selected, reads return null
 * and writes and deletes do nothing.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Named text settings of the selected event; without a selected event nothing is read or kept.
 */
public class EventSetting {

    private static final String TABLE = "event_settings";
    /**
     * Reads and deletes match event_oid and name together, so one name can hold a different value
     * for each event.
     */
    private static final String WHERE = "event_oid = ? AND name = ?";

    public static String settingValueForName(String name) {
        String eventOid = Event.getSelectedEventOid();
        if (eventOid == null) {
            return null;
        }
        Cursor c = SyncObject.getDatabase().query(TABLE, new String[]{"value"}, WHERE, new String[]{eventOid, name}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Keeps value.toString() (value is a String or a JSONArray); a null value deletes the setting.
     */
    public static void saveSettingValueForName(Object value, String name) {
        String eventOid = Event.getSelectedEventOid();
        if (value == null) {
            deleteSettingForName(name);
        } else if (eventOid != null) {
            ContentValues values = new ContentValues();
            values.put("event_oid", eventOid);
            values.put("name", name);
            values.put("value", value.toString());
            // The replace acts only on rows that clash under a unique constraint of the table, so
            // saving a name again overwrites its value only when event_oid and name form such a
            // key.
            SyncObject.getDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static void deleteSettingForName(String name) {
        String eventOid = Event.getSelectedEventOid();
        if (eventOid != null) {
            SyncObject.getDatabase().delete(TABLE, WHERE, new String[]{eventOid, name});
        }
    }
}
