/*
 * Tests the event storage layer. It checks that the attendee since date is the largest stored
 * updated_at in UTC, that settings are scoped to the selected event, that a transaction commits
 * only when its work returns true, and that older generations are not treated as most recent. The
 * attendee helper builds parsed attendees for these cases. resetZone restores the default time
 * zone that one test changes.
 */
package com.pelnenix.bearing.client.model;

import static com.pelnenix.bearing.client.model.EventSetting.*;
import static com.pelnenix.util.date.DateFormatterConstants.UTC_TZ;
import static org.junit.Assert.*;
import static testsupport.TestSupport.selectEvent;

import android.database.DatabaseUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Builds an attendee with ident "u" + oid, the given generation and updated_at, parsed with
     * first-name sort order. A null updatedAt puts a JSON null in the object.
     */
    static Attendee attendee(String oid, int gen, String updatedAt) throws Exception {
        return Attendee.parseAttendee(new JSONObject().put("oid", oid).put("ident", "u" + oid).put("generation", gen)
                .put("updated_at", updatedAt), Attendee.AttendeeSortOrder.FIRST_NAME);
    }

    @After
    public void resetZone() {
        // Passing null to TimeZone.setDefault restores the zone the JVM started with, so GMT+5
        // does not leak into other tests.
        TimeZone.setDefault(null);
    }

    @Test
    public void syncSinceDateIsMaxSavedUpdatedAtInUtcAndIsKept() throws Exception {
        // A non-UTC default zone makes any local-time conversion show up as a five-hour shift in
        // the asserted strings.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+5"));
        selectEvent("ev1", "s3cret");
        // getSinceDate is private, so it is called through reflection.
        Method since = AttendeeSync.AttendeeHandler.class.getDeclaredMethod("getSinceDate");
        since.setAccessible(true);
        AttendeeSync.AttendeeHandler handler = new AttendeeSync.AttendeeHandler();
        assertNull(SyncObject.getMaxDate(Attendee.class, "updated_at", UTC_TZ, null));
        // With no stored attendees, the since date falls back to the Unix epoch.
        assertEquals("1970-01-01T00:00:00Z", since.invoke(handler));
        // Computing the since date does not write the attendeesLastSyncDate setting.
        assertNull(settingValueForName("attendeesLastSyncDate"));

        attendee("a1", 1, "2026-01-02T03:04:05Z").save();
        attendee("a2", 1, "2026-03-01T23:30:00Z").save();
        // The column holds UTC time as "yyyy-MM-dd HH:mm:ss", without the T and Z. Example:
        // 2026-03-01T23:30:00Z is stored as 2026-03-01 23:30:00 even under GMT+5.
        assertEquals("2026-03-01 23:30:00", DatabaseUtils.stringForQuery(SyncObject.getDatabase(Attendee.class),
                "SELECT updated_at FROM attendees WHERE oid = 'a2'", null));
        // The larger of the two stored values is returned in ISO form with a Z suffix.
        assertEquals("2026-03-01T23:30:00Z", since.invoke(handler));
        attendee("a3", 1, "2027-01-01T00:00:00Z").save();
        // A later row (2027) saved after the first computation does not change the result, which
        // is the "kept" behaviour in the test name.
        assertEquals("2026-03-01T23:30:00Z", since.invoke(handler));
    }

    @Test
    public void settingsBelongToTheSelectedEventAndNullDeletes() throws Exception {
        JSONArray urls = new JSONArray().put("http://x/pages/2?a=1").put("http://x/pages/3");
        // No event is selected yet, so the save has no effect and the read returns null.
        saveSettingValueForName(urls, "urls");
        assertNull(settingValueForName("urls"));

        selectEvent("ev1", "s");
        saveSettingValueForName(urls, "urls");
        // A JSONArray is stored as its JSON text and can be parsed back unchanged.
        assertEquals(urls.toString(), new JSONArray(settingValueForName("urls")).toString());
        selectEvent("ev2", "s");
        assertNull(settingValueForName("urls"));
        // ev2 gets its own value under the same name without touching ev1's copy.
        saveSettingValueForName("v2", "urls");
        selectEvent("ev1", "s");
        assertEquals(urls.toString(), settingValueForName("urls"));
        deleteSettingForName("urls");
        assertNull(settingValueForName("urls"));
        selectEvent("ev2", "s");
        // Saving null for a name deletes it, here for ev2.
        saveSettingValueForName(null, "urls");
        assertNull(settingValueForName("urls"));
    }

    @Test
    public void transactionCommitsOnlyWhenWorkReturnsTrue() throws Exception {
        final Attendee a = attendee("a1", 1, null);
        // The same attendee is saved first in a transaction returning false, which leaves 0 rows,
        // and then in one returning true, which leaves 1.
        for (final boolean ok : new boolean[]{false, true}) {
            StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT,
                    new DBTransaction() {
                        public boolean runWithDb(SQLiteDatabaseHolder db) {
                            a.save();
                            return ok;
                        }
                    });
            assertEquals(ok ? 1 : 0, DatabaseUtils.queryNumEntries(SyncObject.getDatabase(Attendee.class), "attendees"));
        }
    }

    @Test
    public void olderGenerationThanStoredIsNotMostRecent() throws Exception {
        // With no stored row the attendee counts as most recent. Once generation 2 is stored,
        // generation 1 is not, an equal generation is, and a different oid is unaffected.
        assertTrue(attendee("a1", 1, null).isMostRecent());
        attendee("a1", 2, null).save();
        assertFalse(attendee("a1", 1, null).isMostRecent());
        assertTrue(attendee("a1", 2, null).isMostRecent());
        assertTrue(attendee("a2", 0, null).isMostRecent());
    }
}
