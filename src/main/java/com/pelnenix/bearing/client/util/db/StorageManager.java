package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

/**
 * Owns the app's database "event.db" (the events and their settings) and the selected event's
 * database; one instance per application context.
 */
public class StorageManager {

    /** The attendees columns besides oid, as "name TYPE". */
    static final String[] ATTENDEE_COLUMNS = {"ident TEXT", "generation INTEGER", "first_name TEXT",
            "last_name TEXT", "company TEXT", "sort_key TEXT", "updated_at TEXT", "updated_by TEXT"};

    private static StorageManager instance;

    private final Context context;
    private final SQLiteOpenHelper openHelper;
    private SQLiteOpenHelper eventHelper;

    private StorageManager(Context context) {
        this.context = context;
        openHelper = openHelper("event.db", 2,
                "CREATE TABLE events (oid TEXT PRIMARY KEY, event_secret TEXT, downloaded INTEGER NOT NULL DEFAULT 0)",
                "CREATE TABLE event_settings (event_oid TEXT NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY (event_oid, name))");
    }

    private SQLiteOpenHelper openHelper(String name, int version, final String... createStatements) {
        return new SQLiteOpenHelper(context, name, null, version) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : createStatements) {
                    db.execSQL(sql);
                }
            }

            /**
             * The stored data is a copy of the server's, so a new schema starts empty and syncs again.
             */
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS events");
                db.execSQL("DROP TABLE IF EXISTS attendees");
                db.execSQL("DROP TABLE IF EXISTS event_settings");
                onCreate(db);
            }
        };
    }

    /**
     * Made anew (closing the old database) when the application context changed.
     */
    public static synchronized StorageManager getInstance() {
        Context current = ApplicationDelegate.getContext();
        if (instance == null || instance.context != current) {
            if (instance != null) {
                instance.openHelper.close();
                if (instance.eventHelper != null) {
                    instance.eventHelper.close();
                }
            }
            instance = new StorageManager(current);
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return openHelper.getWritableDatabase();
    }

    /**
     * The database of the selected event (the EVENT context), where its attendees live; another
     * event's database is opened once that event is selected.
     */
    public synchronized SQLiteDatabase getEventDatabase() {
        String name = "event_" + Event.getSelectedEventOid() + ".db";
        if (eventHelper == null || !eventHelper.getDatabaseName().equals(name)) {
            if (eventHelper != null) {
                eventHelper.close();
            }
            eventHelper = openHelper(name, 1, "CREATE TABLE attendees (oid TEXT PRIMARY KEY, " + TextUtils.join(", ", ATTENDEE_COLUMNS) + ")");
        }
        return eventHelper.getWritableDatabase();
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        return new DatabaseQueryHelper();
    }
}
