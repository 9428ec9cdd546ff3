/*
 * Runs the app's authentication screens, both attendee sync modes and the polling download against
 * a stub server serving stubs/data in place. It prints each result on a line starting with ">>".
 * Steps run in order on the main test thread, with waitFor idling the main looper wherever a
 * result arrives asynchronously. The server is stopped in finally even if a step throws.
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.webkit.WebView;

import com.pelnenix.app6BrF6yuxLD.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationActivity;
import com.pelnenix.bearing.client.account.AuthenticationController;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.zenlavo.pollingsdk.sync.DownloadSyncProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import stubserver.StubServer;
import testsupport.TestSupport;

/**
 * Starts the app's screens and syncs under Robolectric against the stub server on stubs/data, and
 * prints what they show or store. Run by README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // Serves the shipped folder directly rather than a copy; nothing in this run edits it.
        StubServer server = TestSupport.startServer(new File("stubs/data"));
        try {
            TestSupport.selectEvent("ev1", "s3cret");
            final AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
            // The fragment is added asynchronously, so its presence is awaited before printing.
            TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("authenticationFragment") != null);
            print("AuthenticationActivity shows", activity.getSupportFragmentManager().findFragmentByTag("authenticationFragment").getClass().getSimpleName()
                    + " with toolbar button " + activity.<android.support.v7.widget.Toolbar>findViewById(R.id.toolbar).getNavigationContentDescription());

            for (String action : new String[]{"login", "signup"}) {
                // Each action opens AuthenticationController for event ev1, and the URL its
                // WebView last loaded is printed.
                Intent intent = new Intent(ApplicationDelegate.getContext(), AuthenticationController.class)
                        .putExtra("auth_action", action).putExtra("event_oid", "ev1").putExtra("MODE", "from_event");
                AuthenticationController controller = Robolectric.buildActivity(AuthenticationController.class, intent).setup().get();
                print("AuthenticationController " + action + " loads", shadowOf((WebView) controller.findViewById(R.id.external_web_page)).getLastLoadedUrl());
            }

            for (boolean directory : new boolean[]{false, true}) {
                // The first pass runs paged mode and the second directory mode, both into ev1's
                // database, so the second listing shows rows after both syncs.
                TestSupport.setFeature("android_attendee_directory", directory);
                final boolean[] done = {false};
                // The caller's Messenger hears when the sync is done, in either mode.
                final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        done[0] = true;
                    }
                });
                // Runs sync on its own thread and rethrows InterruptedException unchecked, because
                // the lambda cannot throw it. waitFor keeps idling the main looper so the
                // Messenger's handler can run.
                new Thread(() -> {
                    try {
                        new AttendeeSync().sync(replyTo);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }).start();
                TestSupport.waitFor(() -> done[0]);
                print("AttendeeSync " + (directory ? "directory" : "paged") + " mode stored", query("select oid || ' ' || first_name || ' ' || last_name from attendees order by oid"));
            }

            // No dirtyInstance call is made here, so getInstance builds the process with this
            // property on first use.
            System.setProperty("pollingsdk.baseUrl", TestSupport.baseUrl() + "polling/");
            File pollingDir = new File(ApplicationDelegate.getContext().getFilesDir(), "pollingsdk");
            pollingDir.mkdirs();
            try (FileWriter writer = new FileWriter(new File(pollingDir, "sync_surveys.json"))) {
                writer.write("[{\"surveyId\":\"s1\",\"activeRat\":\"rat1\"},{\"surveyId\":\"s2\",\"activeRat\":\"rat2\"}]");
            }
            DownloadSyncProcess.getInstance(ApplicationDelegate.getContext()).syncDown();
            // File.list returns null if the folder does not exist, and Arrays.toString then prints
            // "null".
            print("DownloadSyncProcess stored surveys", Arrays.toString(new File(pollingDir, "surveys").list()));
            print("DownloadSyncProcess stored images", Arrays.toString(new File(pollingDir, "images").list()));
        } finally {
            server.stop();
        }
    }

    private static String query(String sql) {
        // Collects the first column of every row from the selected event's database, each on its
        // own indented line. It returns an empty string when there are no rows.
        StringBuilder rows = new StringBuilder();
        try (Cursor cursor = StorageManager.getInstance().getEventDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                rows.append("\n    ").append(cursor.getString(0));
            }
        }
        return rows.toString();
    }

    private static void print(String what, String value) {
        System.out.println(">> " + what + ": " + value);
    }
}
