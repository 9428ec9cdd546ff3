package com.pelnenix.bearing.client.util.db.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * The database handed to a running transaction.
 */
public class SQLiteDatabaseHolder {

    private final SQLiteDatabase db;

    public SQLiteDatabaseHolder(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Commits the work so far and lets waiting threads use the database when any are waiting.
     */
    public boolean yieldIfContendedSafely() {
        return db.yieldIfContendedSafely();
    }
}
