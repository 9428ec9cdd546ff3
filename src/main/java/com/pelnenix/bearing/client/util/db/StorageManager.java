package com.pelnenix.bearing.client.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Owns the event database "event.db"; one instance per application context.
 */
public class StorageManager {

    /** The attendees columns besides oid, as "name TYPE". */
    static final String[] ATTENDEE_COLUMNS = {"ident TEXT", "generation INTEGER", "first_name TEXT",
            "last_name TEXT", "company TEXT", "sort_key TEXT", "updated_at TEXT", "updated_by TEXT"};

    private static StorageManager instance;

    private final Context context;
    private final SQLiteOpenHelper openHelper;

    private StorageManager(Context context) {
        this.context = context;
        openHelper = new SQLiteOpenHelper(context, "event.db", null, 1) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (oid TEXT PRIMARY KEY, event_secret TEXT, downloaded INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE attendees (oid TEXT PRIMARY KEY, " + TextUtils.join(", ", ATTENDEE_COLUMNS) + ")");
                db.execSQL("CREATE TABLE event_settings (event_oid TEXT NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY (event_oid, name))");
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
            }
            instance = new StorageManager(current);
        }
        return instance;
    }

    public SQLiteDatabase getDatabase() {
        return openHelper.getWritableDatabase();
    }

    public DatabaseQueryHelper getDatabaseQueryHelper() {
        return new DatabaseQueryHelper();
    }
}
