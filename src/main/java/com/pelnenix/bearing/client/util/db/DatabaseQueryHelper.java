/*
 * Runs schema changes, transactions and deletes on the database StorageManager has open for the
 * selected event. Each method fetches that database anew, so it follows a change of selected
 * event.
 */
package com.pelnenix.bearing.client.util.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.util.CCLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Queries on the selected event's database of StorageManager.getInstance(); EVENT is its only context.
 */
public class DatabaseQueryHelper {

    private static final String TAG = DatabaseQueryHelper.class.getSimpleName();

    private SQLiteDatabase getDatabase() {
        return StorageManager.getInstance().getEventDatabase();
    }

    /**
     * Adds every attendee column the attendees table lacks.
     */
    public void alterAttendeesTable() {
        SQLiteDatabase db = getDatabase();
        Set<String> existing = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(attendees)", null);
        try {
            while (c.moveToNext()) {
                existing.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        } finally {
            c.close();
        }

        for (String column : StorageManager.ATTENDEE_COLUMNS) {
            // Entries read "name TYPE", so the text before the first space is the name, e.g.
            // "sort_key TEXT" gives "sort_key"; columns already present are skipped, so a repeat
            // run adds nothing.
            if (!existing.contains(column.substring(0, column.indexOf(' ')))) {
                CCLogger.log(TAG, "alterAttendeesTable", "adding column " + column);
                db.execSQL("ALTER TABLE attendees ADD COLUMN " + column);
            }
        }
    }

    /**
     * Runs the transaction's work; it is committed only when runWithDb returns true.
     */
    public void executeInTransaction(DBContext.DBContextType context, DBTransaction transaction) {
        SQLiteDatabase db = getDatabase();
        // endTransaction rolls back unless setTransactionSuccessful ran, so returning false or
        // throwing discards all the work.
        db.beginTransaction();
        try {
            if (transaction.runWithDb(new SQLiteDatabaseHolder(db))) {
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
    }

    public int delete(DBContext.DBContextType context, String table, String where, String[] args) {
        // Returns the number of rows deleted.
        return getDatabase().delete(table, where, args);
    }
}
