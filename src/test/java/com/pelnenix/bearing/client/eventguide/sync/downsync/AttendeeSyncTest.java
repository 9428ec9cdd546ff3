/*
 * Tests AttendeeSync's attendee download against a stub server that serves a fresh temporary copy
 * of the sample data. Every test starts with the static isRunning flag cleared, a new server and
 * event ev1 selected with secret s3cret, and tearDown stops the server. syncPaged runs sync on a
 * worker thread while the main looper is idled, so results posted there are processed before the
 * assertions. The tests cover per-event databases, multi-page storage with notifications and a
 * since date, directory mode with its remaining-URL list, failures, and a sync that is already
 * running.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import static com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync.isRunning;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.*;

import android.content.*;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.*;
import com.pelnenix.bearing.client.util.db.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.*;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AttendeeSyncTest {

    private File dir;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // isRunning is static and outlives each test. A true value left over from an earlier test
        // would make sync do nothing, as the check after the preset at 130 shows.
        isRunning.set(false);
        dir = copySampleData();
        server = startServer(dir);
        selectEvent("ev1", "s3cret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static AttendeeSync syncPaged() throws Exception {
        AttendeeSync s = new AttendeeSync();
        // The worker swallows InterruptedException. A test that expects that exception calls sync
        // directly, as at 149.
        Thread t = new Thread(() -> { try { s.sync(); } catch (InterruptedException e) { } });
        t.start();
        // waitFor idles the main looper on each poll, so work the sync posts there is handled
        // while the thread runs. The extra idle afterwards runs anything posted just before the
        // thread ended.
        waitFor(() -> !t.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        return s;
    }

    private static long count() {
        // Counts rows in whichever event database is selected at the moment of the call, so the
        // result changes with selectEvent.
        return DatabaseUtils.queryNumEntries(StorageManager.getInstance().getEventDatabase(), "attendees");
    }

    @Test
    public void pagedSyncKeepsEachEventsAttendeesInItsOwnDatabase() throws Exception {
        syncPaged();
        selectEvent("ev2", "s2");
        syncPaged();
        // Concatenates the oids in sorted order into one space-separated string, so one string
        // comparison checks the whole set.
        String oids = "SELECT group_concat(oid, ' ') FROM (SELECT oid FROM attendees ORDER BY oid)";
        assertEquals("b1 b2", DatabaseUtils.stringForQuery(StorageManager.getInstance().getEventDatabase(), oids, null));
        // Read while ev2 is selected, so this is ev2's own sync date, not ev1's.
        assertEquals("2026-01-04T09:00:00Z", EventSetting.settingValueForName("attendeesLastSyncDate"));
        selectEvent("ev1", "s3cret");
        // Switching back shows that ev1's rows were not touched by ev2's sync.
        assertEquals("a1 a2 a3 a4", DatabaseUtils.stringForQuery(StorageManager.getInstance().getEventDatabase(), oids, null));
    }

    @Test
    public void pagedSyncStoresAllPagesNotifiesAndSendsSinceNextTime() throws Exception {
        Path f = dir.toPath().resolve("guide.json");
        JSONObject g = new JSONObject(new String(Files.readAllBytes(f), UTF_8));
        JSONArray a = g.getJSONObject("attendees").getJSONArray("ev1");
        // Adds 500 attendees to ev1's 4 sample ones in the copied data, so the sync must store 4 +
        // 500 = 504 rows.
        for (int i = 0; i < 500; i++) {
            a.put(new JSONObject().put("oid", "b" + i).put("ident", "v" + i).put("updated_at", "2025-01-01T00:00:00Z"));
        }
        Files.write(f, g.toString().getBytes(UTF_8));
        Context ctx = ApplicationDelegate.getContext();
        // Stores a signed-in user u1 before syncing. The test then expects exactly one
        // userAddedToAttendeeList broadcast from the run.
        ctx.getSharedPreferences("user", 0).edit().putString("user_json", "{\"ident\":\"u1\",\"access_token\":\"tok1\"}").commit();
        // A one-element array lets the anonymous receiver change the count.
        int[] got = {0};
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got[0]++;
            }
        }, new IntentFilter("com.pelnenix.userAddedToAttendeeList"));

        syncPaged();
        assertEquals(504, count());
        assertEquals("2026-01-05T12:00:00Z", EventSetting.settingValueForName("attendeesLastSyncDate"));
        assertEquals(1, got[0]);
        assertFalse(isRunning.get());
        Uri uri = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "attendees").build();
        // Exactly one change notification is expected, for the selected event's attendees URI.
        assertEquals(uri, shadowOf(ctx.getContentResolver()).getNotifiedUris().get(0).uri);
        assertEquals(1, shadowOf(ctx.getContentResolver()).getNotifiedUris().size());

        // Local rows are wiped and the sync runs again. Because it now sends the stored since
        // date, the server returns nothing, no rows come back, and no second notification appears.
        StorageManager.getInstance().getEventDatabase().delete("attendees", null, null);
        syncPaged();
        assertEquals(0, count());
        assertEquals(1, shadowOf(ctx.getContentResolver()).getNotifiedUris().size());
    }

    @Test
    public void directorySyncLoadsRemainingPagesDeletesRemovedAndSavesNextSync() throws Exception {
        // Switches AttendeeSync to directory mode through a debug override of the feature flag.
        setFeature("android_attendee_directory", true);
        // a5 exists only locally, so a full directory sync is expected to delete it.
        Attendee.parseAttendee(new JSONObject("{\"oid\":\"a5\",\"ident\":\"u5\"}")).save();
        // In directory mode, sync is called on the test thread and the work continues after it
        // returns, so completion is awaited through isRunning.
        new AttendeeSync().sync();
        waitFor(() -> !isRunning.get());
        assertEquals(4, count());
        assertNull(SyncObject.findFirstByOid(Attendee.class, "a5"));
        // The next-sync URL carries the since date with its colons URL-encoded as %3A.
        assertEquals(baseUrl() + "api/v3/events/ev1/attendee_directory?secret=s3cret&since=2026-01-06T09%3A15%3A00Z",
                EventSetting.settingValueForName("attendeeNextSync"));
        assertEquals("browse", EventSetting.settingValueForName("attendee_list_display_mode"));
        // The remaining-URL list is left as an empty JSON array once every page has loaded.
        assertEquals("[]", EventSetting.settingValueForName("attendeeRemainingUrls"));
    }

    @Test
    public void failedPageEndsSyncInBothModesAndRunningSyncIsNotRepeated() throws Exception {
        selectEvent("ev1", "wrong");
        // The wrong secret makes the stub server answer 401. The status code is kept on the
        // instance, and the running flag is cleared.
        assertEquals(401, syncPaged().getStatusCode());
        assertFalse(isRunning.get());

        selectEvent("ev1", "s3cret");
        // Presetting the flag makes it look as if a sync is already running. The call then stores
        // nothing and leaves the flag set.
        isRunning.set(true);
        syncPaged();
        assertEquals(0, count());
        assertTrue(isRunning.get());
        isRunning.set(false);

        setFeature("android_attendee_directory", true);
        selectEvent("ev1", "wrong");
        AttendeeSync s = new AttendeeSync();
        s.sync();
        waitFor(() -> !isRunning.get());
        assertEquals(401, s.getStatusCode());

        setFeature("android_attendee_directory", false);
        selectEvent("ev1", "s3cret");
        syncPaged();
        assertEquals(4, count());

        try {
            // When constructed with an AtomicBoolean that is already true, sync throws
            // InterruptedException, yet isRunning must still end up false.
            new AttendeeSync(new AtomicBoolean(true)).sync();
            fail();
        } catch (InterruptedException e) {
            assertFalse(isRunning.get());
        }

        // a page that succeeds after another page failed is dropped, not handed to the stopped pool
        setFeature("android_attendee_directory", true);
        String url = baseUrl() + "api/v3/events/ev1/attendee_directory?secret=";
        // Seeds the remaining-URL list with a wrong-secret page before a valid one, so directory
        // sync starts from this list.
        EventSetting.saveSettingValueForName(new JSONArray().put(url + "wrong").put(url + "s3cret"), "attendeeRemainingUrls");
        new AttendeeSync().sync();
        waitFor(() -> !isRunning.get());
        // Idles once more so anything the dropped page posted runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();

        server.stop();
        s = new AttendeeSync();
        s.sync();
        waitFor(() -> !isRunning.get());
        // With the server stopped there is no HTTP response, and the status code is -1.
        assertEquals(-1, s.getStatusCode());
    }
}
