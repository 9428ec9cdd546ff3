/*
 * Drives AuthenticationActivity under Robolectric against a stub server serving stubs/data, and
 * waits with waitFor for the registration-code and names challenge fragments. frag finds the
 * current fragment by its tag, nav finds a toolbar button by its content description, and answered
 * reads the activity's private payload by reflection to wait for a given server reply. recreate
 * imitates process death by pushing the saved state through a Parcel and then rebuilding the
 * activity with the same intent. Each test gets a fresh server that is stopped afterwards.
 */
package com.pelnenix.bearing.client.account;

import static org.junit.Assert.*;
import static testsupport.TestSupport.*;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.pelnenix.app6BrF6yuxLD.R;
import com.pelnenix.bearing.client.model.Event;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationActivityTest {
    private StubServer server;
    private ActivityController<AuthenticationActivity> c;

    @Before
    public void up() throws Exception {
        server = startServer(new File("stubs/data"));
    }

    @After
    public void down() {
        server.stop();
    }

    private void start(Event e) {
        c = Robolectric.buildActivity(AuthenticationActivity.class,
                e == null ? null : new Intent().putExtra("com.pelnenix.activeEvent", e)).setup();
    }

    /** Recreation through a parcelled saved state, as after the process was killed. */
    private void recreate() {
        Bundle b = new Bundle();
        // Runs the shutdown steps in lifecycle order, so the saved state is filled in before
        // destroy.
        c.pause().saveInstanceState(b).stop().destroy();
        Parcel p = Parcel.obtain();
        // Marshalling through a Parcel forces every saved value to survive real serialization
        // instead of staying in the Bundle as a live object.
        b.writeToParcel(p, 0);
        // Rewinds to the start so readBundle reads back what was just written.
        p.setDataPosition(0);
        c = Robolectric.buildActivity(AuthenticationActivity.class, c.getIntent())
                .setup(p.readBundle(getClass().getClassLoader()));
        p.recycle();
    }

    private Fragment frag() {
        return c.get().getSupportFragmentManager().findFragmentByTag("authenticationFragment");
    }

    private Callable<Boolean> shows(Class<?> k) {
        // Requires the fragment to be resumed, not just found, so a fragment still in a
        // transaction does not end the wait.
        return () -> k.isInstance(frag()) && frag().isResumed();
    }

    /** Until the last server response, kept in the payload, holds s. */
    private Callable<Boolean> answered(String s) {
        return () -> {
            Field p = AuthenticationActivity.class.getDeclaredField("authPayload");
            Field r = AuthenticationPayload.class.getDeclaredField("serverResponse");
            p.setAccessible(true);
            r.setAccessible(true);
            // Matches s against any substring of the response's toString, e.g. "invalid regcode"
            // inside a longer error body.
            return r.get(p.get(c.get())).toString().contains(s);
        };
    }

    private EditText field(int id) {
        return (EditText) c.get().findViewById(id);
    }

    private void submit(int id, String text) {
        // A null text submits whatever the field already holds.
        if (text != null) field(id).setText(text);
        c.get().findViewById(R.id.submit).performClick();
    }

    /** The one view with this content description (the toolbar button). */
    private View nav(String desc) {
        ArrayList<View> v = new ArrayList<>();
        c.get().getWindow().getDecorView().findViewsWithText(v, desc, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Fails unless exactly one view carries the description, so a call whose result is ignored
        // still asserts that the button is shown.
        assertEquals(1, v.size());
        return v.get(0);
    }

    @Test
    public void regcodeThenNamesWithCancelUpAndBack() throws Exception {
        start(new Event("ev1", "s3cret", true));
        waitFor(shows(AuthenticationChallengeRegCodeFragment.class));
        // No click here; this only checks that Cancel is present on the first challenge.
        nav("Cancel");
        Fragment regcode = frag();
        submit(R.id.regcode, "BAD");
        waitFor(answered("invalid regcode"));
        // After a rejected code the same fragment instance stays on screen instead of a new one
        // replacing it.
        assertSame(regcode, frag());
        nav("Cancel");
        submit(R.id.regcode, "REG123");
        waitFor(shows(AuthenticationChallengeNamesFragment.class));
        // The names step is pushed onto the back stack, which lets up navigation return to the
        // original regcode instance.
        assertEquals(1, c.get().getSupportFragmentManager().getBackStackEntryCount());
        nav("Navigate up").performClick();
        assertSame(regcode, frag());
        nav("Cancel").performClick();
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void recreationKeepsPayloadAndScreen() throws Exception {
        selectEvent("ev1", "s3cret");
        // no idling, so the first challenge arrives after the screen was recreated
        c = Robolectric.buildActivity(AuthenticationActivity.class, null).create().start().resume();
        // The following wait passes only if the first challenge lands in the recreated instance.
        recreate();
        waitFor(shows(AuthenticationChallengeRegCodeFragment.class));
        submit(R.id.regcode, "REG123");
        waitFor(shows(AuthenticationChallengeNamesFragment.class));
        Fragment names = frag();
        field(R.id.first_name).setText("Ada");
        submit(R.id.last_name, "Lovelace");
        waitFor(answered("check-email"));
        // The check-email reply leaves the names fragment in place rather than advancing.
        assertSame(names, frag());
        recreate();
        // Right after recreation the names screen is already resumed, with no waiting, and up
        // still returns to the regcode screen.
        assertTrue(shows(AuthenticationChallengeNamesFragment.class).call());
        nav("Navigate up").performClick();
        assertTrue(shows(AuthenticationChallengeRegCodeFragment.class).call());
        nav("Cancel");
        recreate();
        nav("Cancel");
        // Resubmits the code kept in the restored field; the names screen then shows the first
        // name typed before the recreations.
        submit(R.id.regcode, null);
        waitFor(shows(AuthenticationChallengeNamesFragment.class));
        assertEquals("Ada", field(R.id.first_name).getText().toString());
        nav("Navigate up");
    }

    @Test
    public void failedRequestOnlyLogs() throws Exception {
        start(new Event("nope", "x", true));
        // An unknown event makes the request fail; the test waits for the activity's log line and
        // expects that no challenge fragment appears.
        waitFor(() -> !ShadowLog.getLogsForTag("AuthenticationActivity").isEmpty());
        assertNull(frag());
    }
}
