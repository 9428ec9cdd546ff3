/*
 * Tests the polling SDK download sync against a stub server serving a copied sample set. setUp
 * writes sync_surveys.json listing surveys s1 and s2, points the pollingsdk.baseUrl property at
 * the server's polling/ path, and resets the singleton before getInstance so each test gets a
 * process built with these settings. The tests check stored survey files, downloaded images, ETags
 * in etags.json and the in-memory surveys in PollingSDKContext. They also check how later syncs
 * react to a fresh local file, a changed survey, an unchanged one and a bad one. A separate test
 * checks where Logger.wtf sends its entries.
 */
package com.zenlavo.pollingsdk.sync;

import static org.junit.Assert.*;
import static testsupport.TestSupport.*;

import android.content.Context;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.model.Survey;
import com.zenlavo.pollingsdk.storage.StorageManager;
import com.zenlavo.pollingsdk.utils.Logger;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadSyncProcessTest {
    private File data, root;
    private StubServer server;
    private DownloadSyncProcess process;
    private Context c = ApplicationDelegate.getContext();

    @Before
    public void setUp() throws Exception {
        data = copySampleData();
        server = startServer(data);
        root = new File(c.getFilesDir(), "pollingsdk");
        write(new File(root, "sync_surveys.json"),
                "[{\"surveyId\":\"s1\",\"activeRat\":\"rat1\"},{\"surveyId\":\"s2\",\"activeRat\":\"rat2\"}]");
        // Set before getInstance, because the process is created after this point.
        System.setProperty("pollingsdk.baseUrl", baseUrl() + "polling/");
        // Discards the cached instance so the next getInstance builds a new one.
        DownloadSyncProcess.dirtyInstance();
        process = DownloadSyncProcess.getInstance(c);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void firstSyncStoresSurveysImagesAndEtags() throws Exception {
        process.syncDown();
        // Image URLs inside the stored survey point at the stub server's polling/images path.
        assertTrue(read(new File(root, "surveys/s1.json")).contains(baseUrl() + "polling/images/bg.png"));
        assertTrue(read(new File(root, "surveys/s2.json")).contains("Lunch poll"));
        StorageManager sm = new StorageManager(c);
        for (String n : new String[]{"bg", "q1", "c1"}) {
            // Each image file stored at getImagePath(url) must be byte-identical to the one
            // served.
            assertArrayEquals(Files.readAllBytes(new File(data, "polling/images/" + n + ".png").toPath()),
                    Files.readAllBytes(new File(sm.getImagePath(baseUrl() + "polling/images/" + n + ".png")).toPath()));
        }
        // Stored ETags are quoted 40-digit lowercase hex strings.
        assertTrue(etag("s1").matches("\"[0-9a-f]{40}\""));
        assertNotNull(etag("s2"));
        assertEquals("s1", PollingSDKContext.INSTANCE.getSurvey("s1").getId());
    }

    @Test
    public void laterSyncsKeepFreshAnd304SurveysStoreChangedOnesAndSkipBadOnes() throws Exception {
        process.syncDown();
        File s1 = new File(root, "surveys/s1.json"), s2 = new File(root, "surveys/s2.json");
        String tag1 = etag("s1"), tag2 = etag("s2");
        Survey first = PollingSDKContext.INSTANCE.getSurvey("s1");
        // The server copy changes, but an immediate second sync keeps the still-fresh local file
        // without refetching it.
        editS1("Keynote", "Opening");
        process.syncDown();
        assertFalse(read(s1).contains("Opening"));

        // After both files are aged, s1 is refetched with a new ETag and a new Survey object. s2,
        // which is unchanged on the server, keeps its file time and ETag.
        age(s1);
        long t2 = age(s2);
        process.syncDown();
        assertTrue(read(s1).contains("Opening"));
        String tag = etag("s1");
        assertNotEquals(tag1, tag);
        Survey changed = PollingSDKContext.INSTANCE.getSurvey("s1");
        assertNotSame(first, changed);
        assertEquals(t2, s2.lastModified());
        assertEquals(tag2, etag("s2"));

        // an unknown status, then a missing image: nothing stored, old ETag and state kept
        String stored = read(s1);
        editS1("ACTIVATED", "BOGUS");
        // The first pass tries the bogus status. The end of the loop body restores the status and
        // renames an image to one that does not exist, for the second pass.
        for (int i = 0; i < 2; i++) {
            age(s1);
            process.syncDown();
            assertEquals(stored, read(s1));
            assertEquals(tag, etag("s1"));
            assertSame(changed, PollingSDKContext.INSTANCE.getSurvey("s1"));
            editS1("BOGUS", "ACTIVATED");
            editS1("q1.png", "qx.png");
        }
    }

    @Test
    public void wtfReachesMint() {
        // The wtf calls are made with no throwable, with an Error, and with null. Only the first
        // two reach the Mint tag. The Error arrives as an Exception with the same message and
        // stack, and the plain call gets an exception carrying the message. All three are logged
        // under tag T.
        Error error = new Error("boom");
        Logger.wtf("T", "m");
        Logger.wtf("T", "m2", (Throwable) error);
        Logger.wtf("T", "m3", (Throwable) null);
        List<ShadowLog.LogItem> mint = ShadowLog.getLogsForTag("Mint");
        assertEquals(2, mint.size());
        assertEquals("T: m", mint.get(0).msg);
        assertEquals("m", mint.get(0).throwable.getMessage());
        assertEquals(Exception.class, mint.get(1).throwable.getClass());
        assertEquals("boom", mint.get(1).throwable.getMessage());
        assertArrayEquals(error.getStackTrace(), mint.get(1).throwable.getStackTrace());
        assertEquals(3, ShadowLog.getLogsForTag("T").size());
    }

    private long age(File f) {
        // Moves the file's modification time 11 seconds into the past and returns the new time, so
        // the file no longer counts as freshly synced.
        f.setLastModified(f.lastModified() - 11000);
        return f.lastModified();
    }

    private String etag(String id) throws Exception {
        // Returns null when the survey has no stored ETag.
        return new JSONObject(read(new File(root, "etags.json"))).optString(id, null);
    }

    private void editS1(String from, String to) throws Exception {
        // Edits the server's copy of s1, not the locally stored one.
        File f = new File(data, "polling/surveys/s1.json");
        write(f, read(f).replace(from, to));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private static void write(File f, String s) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), s.getBytes("UTF-8"));
    }
}
