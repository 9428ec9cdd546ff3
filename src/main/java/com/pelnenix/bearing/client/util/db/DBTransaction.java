package com.pelnenix.bearing.client.util.db;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Work run inside one transaction; it is committed only when runWithDb returns true.
 */
public interface DBTransaction {

    boolean runWithDb(SQLiteDatabaseHolder db);
}
