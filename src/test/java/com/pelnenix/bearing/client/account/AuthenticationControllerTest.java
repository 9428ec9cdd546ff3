/*
 * Robolectric tests of AuthenticationController, the WebView sign-in screen, run against the stub
 * server. Each test builds the controller from extras given as key, value pairs and checks the
 * first URL the WebView loaded. It then imitates the redirect by passing a callback URL to the
 * WebView client's shouldOverrideUrlLoading and waits for the activity to finish. Outcomes are
 * read from the result code, toasts, logs, the user model or the next started activity. In
 * authenticator mode they come from the Bundle captured by a stub authenticator response.
 */
package com.pelnenix.bearing.client.account;

import static android.app.Activity.*;
import static com.pelnenix.bearing.client.account.AuthenticatorConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestSupport.*;

import android.accounts.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import com.pelnenix.app6BrF6yuxLD.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.*;
import java.io.File;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationControllerTest {
    static final String CB = "redirect_uri=nx%3A%2F%2Fcallback";
    StubServer server;

    @Before public void up() throws Exception { server = startServer(new File("stubs/data")); }
    @After public void down() { server.stop(); }

    /**
     * Captures the Bundle passed to onResult; volatile, so a result set from another thread is
     * visible to the test thread.
     */
    static class Resp extends IAccountAuthenticatorResponse.Stub {
        volatile Bundle result;
        public void onResult(Bundle b) { result = b; }
        public void onRequestContinued() {}
        public void onError(int c, String m) {}
    }

    Intent in(String... kv) {
        Intent i = new Intent(ApplicationDelegate.getContext(), AuthenticationController.class);
        // Extras come as alternating key, value pairs, so kv must have an even length.
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        return i;
    }

    AuthenticationController start(Intent i) { return buildActivity(AuthenticationController.class, i).setup().get(); }

    WebView web(AuthenticationController a) { return a.findViewById(R.id.external_web_page); }

    int callback(AuthenticationController a, String url) throws Exception {
        // The client must claim the callback URL by returning true for the controller to handle it
        // instead of loading it.
        assertTrue(shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url));
        // Polls until the activity finishes, so the result code read next is final.
        waitFor(a::isFinishing);
        return shadowOf(a).getResultCode();
    }

    Intent login() { return in("auth_action", "login", "choice", "pelnenix", "event_oid", "ev1", "MODE", "from_event", "environment", "prod"); }

    @Test
    public void loginLoadsAuthorizeUrlAndCodeSignsInWhileBadCodeFails() throws Exception {
        selectEvent("ev1", "s3cret");
        ActivityController<AuthenticationController> c = buildActivity(AuthenticationController.class, login()).setup();
        AuthenticationController a = c.get();
        // The expected URL carries choice, event_oid and environment in that order, then CB;
        // auth_action and MODE are not sent.
        assertEquals(baseUrl() + "oauth/authorize?choice=pelnenix&event_oid=ev1&environment=prod&" + CB, shadowOf(web(a)).getLastLoadedUrl());
        assertEquals(RESULT_OK, callback(a, "nx://callback?code=goodcode"));
        assertEquals("Ada Lovelace", User.getInstance().getFullName());
        // When launched from an event screen, a successful login just finishes without starting
        // another screen.
        assertNull(shadowOf(a).getNextStartedActivity());
        Bundle saved = new Bundle();
        c.saveInstanceState(saved);
        // The login choice survives into the saved instance state.
        assertEquals("pelnenix", saved.getString("choice"));

        // A rejected code ends with RESULT_CANCELED and the authentication-failed toast.
        assertEquals(RESULT_CANCELED, callback(start(login()), "nx://callback?code=bad"));
        assertEquals(a.getString(R.string.cc_authentication_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpLoadsSignUpUrlLogsItAndSkipsLoadForPelnenixCode() throws Exception {
        AuthenticationController a = start(in("auth_action", "signup", "MODE", "from_event"));
        assertEquals(baseUrl() + "signup?" + CB, shadowOf(web(a)).getLastLoadedUrl());
        // Sign-up is logged under the AnalyticsEngine tag with the AUTH_ACTION_SIGN_UP action.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsEngine").stream().anyMatch(l -> l.msg.contains("AUTH_ACTION_SIGN_UP")));
        // Ordinary server URLs are not intercepted, so the WebView keeps loading them itself.
        assertFalse(shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), baseUrl()));
        // With auth_method in the callback the sign-up still succeeds, yet no user email is filled
        // in.
        assertEquals(RESULT_OK, callback(a, "nx://callback?auth_method=pelnenix&code=goodcode"));
        assertNull(User.getInstance().getEmail());
    }

    @Test
    public void authenticatorGetsTokensOrTheErrorAsUserCanceled() throws Exception {
        // In authenticator mode, the tokens, the username and a future expiry come back through
        // the response bundle.
        Bundle b = authenticate("code=goodcode");
        assertEquals("tok1", b.getString(KEY_AUTHENTICATION_ACCESS_TOKEN));
        assertEquals("ref1", b.getString(KEY_AUTHENTICATION_REFRESH_TOKEN));
        assertEquals("ada@example.com", b.getString(KEY_USERNAME));
        assertTrue(b.getLong(KEY_AUTHENTICATION_EXPIRATION) > System.currentTimeMillis());
        assertNull(b.getString(KEY_ACCOUNT_ACTION_ERROR));

        // An errors parameter is reported as a user cancel, carrying its message and a flag asking
        // to resync tokens.
        b = authenticate("errors=boom");
        assertEquals("boom", b.getString(KEY_ERROR_MESSAGE));
        assertEquals(ERROR_USER_CANCELED, b.getString(KEY_ACCOUNT_ACTION_ERROR));
        assertTrue(b.getBoolean(KEY_RESYNC_TOKENS));

        // A rejected code maps to the same user-canceled error.
        b = authenticate("code=bad");
        assertEquals(ERROR_USER_CANCELED, b.getString(KEY_ACCOUNT_ACTION_ERROR));
    }

    Bundle authenticate(String query) throws Exception {
        Resp r = new Resp();
        Intent i = in("auth_action", "login", "MODE", "from_authenticator");
        // Wraps the stub so the controller's result reaches Resp.result.
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, new AccountAuthenticatorResponse(r));
        callback(start(i), "nx://callback?" + query);
        // Null if the controller never called onResult.
        return r.result;
    }

    @Test
    public void confirmationLinkLoadsConfirmationAndOpensOtherDownloadedEvent() throws Exception {
        selectEvent("ev1", "s3cret");
        // ev2 is saved locally so the confirmation link can open it after sign-in.
        new Event("ev2", "x", true).save();
        Intent i = in();
        i.setData(Uri.parse("nx://confirm?confirmation_token=T&event_oid=ev2"));
        AuthenticationController a = start(i);
        // A confirmation link replaces the authorize URL with the event's confirmations endpoint
        // and keeps the token.
        assertEquals(baseUrl() + "api/v3/events/ev2/confirmations?confirmation_token=T&" + CB, shadowOf(web(a)).getLastLoadedUrl());
        assertEquals(RESULT_OK, callback(a, "nx://callback?code=goodcode"));
        Intent next = shadowOf(a).getNextStartedActivity();
        // After success, the controller opens ev2's event guide through an ACTION_VIEW deep link.
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("nx://eventGuide", next.getDataString());
        assertEquals("ev2", next.getStringExtra("event_oid"));
    }

    @Test
    public void unsupportedExtrasOrLinkWithoutLoginUpdateFinishAtOnce() {
        AuthenticationController a = start(in("foo", "bar"));
        // Unrecognized extras show the unsupported toast and finish immediately.
        assertEquals(a.getString(R.string.account_action_unsupported), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // With login_update off, even a confirmation link finishes at once and reports RESULT_OK.
        setFeature("login_update", false);
        a = start(in().setData(Uri.parse("nx://confirm?confirmation_token=T&event_oid=ev2")));
        assertTrue(a.isFinishing());
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
    }
}
