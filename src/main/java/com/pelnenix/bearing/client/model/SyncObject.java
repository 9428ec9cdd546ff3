package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the models stored by oid in the app's or the selected event's database.
 */
public abstract class SyncObject {

    private static final String TAG = SyncObject.class.getSimpleName();
    private static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final String oid;

    SyncObject(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }

    /**
     * The row of this object in its table, oid included.
     */
    abstract ContentValues toContentValues();

    /**
     * Inserts this object's row or replaces the stored row of the same oid.
     */
    public void save() {
        getDatabase(getClass()).insertWithOnConflict(tableName(getClass()), null, toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored object of that oid, or null (also for a null oid).
     */
    public static <T extends SyncObject> T findFirstByOid(Class<T> type, String oid) {
        if (oid == null) {
            return null;
        }
        Cursor c = getDatabase(type).query(tableName(type), null, "oid = ?", new String[]{oid}, null, null, null, "1");
        try {
            return c.moveToFirst() ? type.cast(type == Event.class ? Event.fromCursor(c) : Attendee.fromCursor(c)) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The latest of the column's stored dates (read in that time zone) among the rows matching
     * where (all rows when null); null when there are none.
     */
    public static Date getMaxDate(Class<? extends SyncObject> type, String column, TimeZone tz, String where) {
        Cursor c = getDatabase(type).query(tableName(type), new String[]{"MAX(" + column + ")"}, where, null, null, null, null);
        try {
            return c.moveToFirst() ? parseDbDate(c.getString(0), tz) : null;
        } finally {
            c.close();
        }
    }

    public static void delete(Class<? extends SyncObject> type, String[] oids) {
        if (oids.length > 0) {
            StringBuilder where = new StringBuilder("oid IN (?");
            for (int i = 1; i < oids.length; i++) {
                where.append(",?");
            }
            getDatabase(type).delete(tableName(type), where.append(")").toString(), oids);
        }
    }

    static SQLiteDatabase getDatabase() {
        return StorageManager.getInstance().getDatabase();
    }

    /**
     * Attendees live in the selected event's database, events in the app's.
     */
    static SQLiteDatabase getDatabase(Class<? extends SyncObject> type) {
        return type == Attendee.class ? StorageManager.getInstance().getEventDatabase() : getDatabase();
    }

    private static String tableName(Class<? extends SyncObject> type) {
        if (type == Event.class) {
            return "events";
        } else if (type == Attendee.class) {
            return "attendees";
        }
        throw new IllegalArgumentException("not a stored model: " + type);
    }

    /**
     * A date as stored in the database, in UTC; null for null.
     */
    static String formatDbDate(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DB_DATE_FORMAT, Locale.US);
        format.setTimeZone(DateFormatterConstants.UTC_TZ);
        return format.format(date);
    }

    /**
     * A stored date read in that time zone; null for null or unreadable text.
     */
    static Date parseDbDate(String text, TimeZone tz) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DB_DATE_FORMAT, Locale.US);
        format.setTimeZone(tz);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            CCLogger.error(TAG, "parseDbDate", "unreadable stored date " + text, e);
            return null;
        }
    }
}
