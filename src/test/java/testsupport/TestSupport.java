package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelnenix.app6BrF6yuxLD.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import stubserver.StubServer;

/** Shared steps of the tests: the stub server on the base URL setting's port, waiting, setup. */
public class TestSupport {

    public static String baseUrl() {
        return ApplicationDelegate.getContext().getString(R.string.cc_api_base_url);
    }

    /** A copy of the shipped sample data in a fresh folder, for tests that edit it. */
    public static File copySampleData() throws IOException {
        Path source = Paths.get("stubs/data");
        Path target = Files.createTempDirectory("stubdata");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy);
                }
            }
        }
        return target.toFile();
    }

    public static StubServer startServer(File dataDir) throws IOException {
        return StubServer.start(dataDir, Uri.parse(baseUrl()).getPort());
    }

    /** Idles the main looper (where Volley delivers) until the condition holds; fails after 30 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Stores the event and makes it the app's selected event. */
    public static Event selectEvent(String oid, String secret) {
        Event event = new Event(oid, secret, true);
        event.save();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString("selected_event_oid", oid).commit();
        return event;
    }

    /** A debug override of one feature flag. */
    public static void setFeature(String name, boolean enabled) {
        ApplicationDelegate.getContext().getSharedPreferences("debug_settings", Context.MODE_PRIVATE).edit()
                .putBoolean(name, enabled).commit();
    }
}
