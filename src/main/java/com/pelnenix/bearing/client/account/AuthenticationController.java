/*
 * Hosts a web sign-in or sign-up page in a WebView and turns its final redirect into either a
 * loaded app user or an account-manager result. initializeParameters reads the action, choice,
 * event, mode and environment from the saved state, the intent, or an email-confirmation link, and
 * getUrlFromBundle picks the start page from them. The web view client passes URLs beginning with
 * "nx" to handleHubCallback. In mode "from_authenticator" it builds a result bundle in
 * loginToSystemAccount; otherwise it loads the user in the background. Every path ends in
 * returnToApp, which sets the result, may open the signed-in event and finishes; finish() answers
 * any waiting AccountAuthenticatorResponse.
 */
package com.pelnenix.bearing.client.account;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.pelnenix.app6BrF6yuxLD.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.controller.IScreenLockable;
import com.pelnenix.bearing.client.eventguide.controller.ScreenLocker;
import com.pelnenix.bearing.client.eventguide.dialog.SpinningProgressDialog;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedParameterValue;

public class AuthenticationController extends AppCompatActivity implements IScreenLockable {

    static final String TAG = AuthenticationController.class.getSimpleName();

    public static final boolean DEBUG = DebugConstants.DEBUG_AUTHENTICATION;

    /**
     * Present only when the intent carries an account-manager response. It is answered once in
     * finish() and then cleared.
     */
    private AccountAuthenticatorResponse accountAuthenticatorResponse;
    private Bundle resultBundle;

    /**
     * Filled by loginToSystemAccount; finish() sends it to the account manager, or sends a cancel
     * when it is still null.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        resultBundle = result;
    }

    private String authenticationAction;
    private String authenticationChoice;
    private String selectedEventOid;
    private String mode;
    String environment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateLockState();
        // This may call finish() and, with "login_update" off, returnToApp for an intent with a
        // data URI.
        initializeParameters(savedInstanceState);
        // Rejected or already answered: finish() was called and there is no flow to load.
        if (isFinishing()) {
            return;
        }

        // Reached only when the flow was not ended above, so the web view exists only on this
        // path.
        setContentView(R.layout.authentication_web_view);

        if (DEBUG) {
            CCLogger.log(TAG, "onCreate", String.format("savedInstanceState = %s", savedInstanceState));
        }

        WebView webView = findViewById(R.id.external_web_page);
        // Software rendering for this view only
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new AuthenticationWebViewClient());

        if (savedInstanceState == null) {
            // Cookies are cleared only on a fresh start, so a page restored after recreation keeps
            // its session.
            CookieManager.getInstance().removeAllCookie();
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        settings.setAllowContentAccess(false);

        // Password saving is switched off only on API 18 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setSavePassword(false);
        }

        // A fresh start loads the computed start page; a recreation reloads the last page URL that
        // was saved.
        webView.loadUrl(getUrlFromBundle(savedInstanceState));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setIcon(com.pelnenix.bearing.R.drawable.ic_authenticator);
        setTitle(com.pelnenix.bearing.R.string.cc_sign_in);
    }

    private void initializeParameters(Bundle savedInstanceState) {

        accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (accountAuthenticatorResponse != null) {
            // Tells the waiting account manager that the request is still in progress while the
            // user works in the page.
            accountAuthenticatorResponse.onRequestContinued();
        }

        // Extras without "auth_action" are rejected unless the intent is a confirmation link. An
        // intent with no extras at all passes this check. After finish() here, onCreate stops
        // early.
        if (getIntent().getExtras() != null &&
                getIntent().getExtras().getString("auth_action") == null &&
                !isRedirectedFromEmailConfirmation()) {
            Toast.makeText(this, getString(com.pelnenix.bearing.R.string.account_action_unsupported), Toast.LENGTH_LONG).show();
            finish();
        }

        // Any data URI while "login_update" is off ends the flow at once, reported as a success.
        if (getIntent().getData() != null && !ApplicationSettings.isFeatureEnabled("login_update")) {
            returnToApp(true);
        }

        // After recreation the saved values win over the intent.
        if (savedInstanceState != null) {
            authenticationAction = savedInstanceState.getString("auth_action");
            authenticationChoice = savedInstanceState.getString("choice");
            selectedEventOid = savedInstanceState.getString("event_oid");
            mode = savedInstanceState.getString("MODE");
            environment = savedInstanceState.getString("environment");
        }
        else {

            Intent intent = getIntent();

            if(!isRedirectedFromEmailConfirmation()) {
                if (intent.hasExtra("auth_action")) {
                    authenticationAction = intent.getStringExtra("auth_action");
                }

                if (intent.hasExtra("choice")) {
                    authenticationChoice = intent.getStringExtra("choice");
                }

                if (intent.hasExtra("event_oid")) {
                    selectedEventOid = intent.getStringExtra("event_oid");
                } else{
                    // Cleared explicitly, because onNewIntent runs this again, and an older event
                    // id would otherwise remain.
                    selectedEventOid = null;
                }

                mode = intent.getStringExtra("MODE");
                environment = intent.getStringExtra("environment");
            }else{
                // A confirmation link always logs in "from_event" against the environment named in
                // the resources; its event id is read later, in getUrlFromBundle.
                mode = "from_event";
                authenticationAction = "login";
                environment = ApplicationDelegate.getContext().getString(com.pelnenix.bearing.R.string.cc_environment);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // With "login_update" on, the new intent replaces the current one, and the flow restarts
        // in the existing web view as if fresh. Otherwise the new intent is ignored.
        if (ApplicationSettings.isFeatureEnabled("login_update")) {

            setIntent(intent);
            initializeParameters(null);

            WebView webView = findViewById(R.id.external_web_page);
            webView.loadUrl(getUrlFromBundle(null));
        }
    }

    private boolean isRedirectedFromEmailConfirmation() {

        // All four must hold: the feature is on, there is a data URI, and both the
        // confirmation_token and event_oid query parameters are non-empty.
        return ApplicationSettings.isFeatureEnabled("login_update")
            && getIntent().getData() != null
            && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("confirmation_token"))
            && !TextUtils.isEmpty(getIntent().getData().getQueryParameter("event_oid"));
    }

    private String getUrlFromBundle(Bundle savedInstanceState) {
        String url;

        // Fresh start: a confirmation link gives the confirmation URL, action "login" gives the
        // authorization URL, and any other action gives the sign-up URL and is logged as a
        // sign-up.
        if (savedInstanceState == null) {

            if (isRedirectedFromEmailConfirmation()) {
                // Overwrites the event id, so returnToApp later redirects to the event named in
                // the link.
                selectedEventOid = getIntent().getData().getQueryParameter("event_oid");
                String confirmationToken = getIntent().getData().getQueryParameter("confirmation_token");
                url = AuthenticationHelper.buildAuthConfirmationUrl(selectedEventOid, confirmationToken);

            } else if (authenticationAction.compareTo("login") == 0) {

                url = AuthenticationHelper.buildAuthorizationUrl(authenticationChoice, selectedEventOid, environment);

            } else {

                url = AuthenticationHelper.buildSignUpUrl();
                logMetrics(TrackedParameterValue.AUTH_ACTION_SIGN_UP);
            }

        }
        else {
            // The URL saved by onSaveInstanceState; the flow resumes on the last page shown.
            url = savedInstanceState.getString("currentWebViewUrl");
        }
        return url;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        WebView webView = this.findViewById(R.id.external_web_page);

        // Null when onCreate stopped before setContentView; then no page URL is saved.
        if (webView != null) {
            outState.putString("currentWebViewUrl", webView.getUrl());
        }

        outState.putString("auth_action", authenticationAction);
        outState.putString("choice", authenticationChoice);
        outState.putString("event_oid", selectedEventOid);
        outState.putString("MODE", mode);
        outState.putString("environment", environment);
    }


    public void updateLockState() { ScreenLocker.updateLockState(this); }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The toolbar up button also comes here, so both ways out log an "ignore" metric.
        super.onBackPressed();
        AnalyticsEngine.logAuthMetrics(TrackedParameterValue.AUTH_ACTION_IGNORE, null);
    }


    private void logMetrics(TrackedParameterValue trackedParameterValue) {
        AnalyticsEngine.logAuthMetrics(trackedParameterValue, null);
    }


    protected void handleHubCallback(final Uri callbackUri) {

        // A missing callback counts as a cancel.
        if (callbackUri == null) {
            returnToApp(false);
            return;
        }

        if(mode.equals("from_authenticator")){
            loginToSystemAccount(callbackUri);
        }else {

            String authMethod = callbackUri.getQueryParameter("auth_method");
            String code = callbackUri.getQueryParameter("code");
            // The app's currently selected event, which may differ from selectedEventOid taken
            // from the intent.
            String eventOid = Event.getSelectedEventOid();

            boolean isLogin = authenticationAction != null && authenticationAction.compareTo("login") == 0;

            boolean isSignUp = authenticationAction != null && authenticationAction.compareTo("signup") == 0;

            // A user is loaded when there is a login with a code, or a login with an existing
            // profile for the selected event. The same holds for a sign-up not via "pelnenix",
            // or a sign-up without a code.
            if ((isLogin && code != null)
                    || (isLogin && eventOid != null && User.getInstance().hasProfileForEvent(eventOid))
                    || (isSignUp && authMethod != null && authMethod.compareTo("pelnenix") != 0)
                    || (isSignUp && code == null)) {

                (new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected void onPreExecute() {
                        didStartGetRequest();
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        // Runs off the main thread; success means a user came back non-null.
                        User user = User.loadUserFromEvent(callbackUri);
                        return user != null;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        didFinishGetRequest(success);
                    }

                }).execute();

            } else {
                returnToApp(true);
            }
        }
    }

    /**
     * Builds the account-manager result from the callback's query parameters on a background
     * thread, then ends the flow as a success whatever the outcome; failures are carried inside
     * the bundle.
     */
    private void loginToSystemAccount(final Uri callbackUri) {

        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                String authMethod = callbackUri.getQueryParameter("auth_method");

                String errorsStr = callbackUri.getQueryParameter("errors");
                String accountLimitErrorStr = callbackUri.getQueryParameter("account_limit_exceeded");
                String emailConfirmationSentStr = callbackUri.getQueryParameter("confirmation_email_sent");

                String error = null;
                // Missing flags stay false. Boolean.parseBoolean is true only for "true" in any
                // case, so any other text also counts as false.
                Boolean accountLimitError = false;
                Boolean emailConfirmationSent = false;

                User user = null;

                if (accountLimitErrorStr != null){
                    accountLimitError = Boolean.parseBoolean(accountLimitErrorStr);
                }

                if (emailConfirmationSentStr != null){
                    emailConfirmationSent = Boolean.parseBoolean(emailConfirmationSentStr);
                }

                if (errorsStr != null){
                    error = errorsStr;

                    // The server's error is replaced by a local message only for "pelnenix"
                    // sign-ups without "login_update".
                    if (error.equalsIgnoreCase("nonunique folio email") && !ApplicationSettings.isFeatureEnabled("login_update")){
                        if (authMethod != null && authMethod.compareTo("pelnenix") == 0){
                            error = getString(com.pelnenix.bearing.R.string.cc_signup_failed_email_in_user);
                        }
                    }
                }else{
                    // The user is loaded only when the callback has no errors parameter.
                    user = User.loadUserFromEvent(callbackUri);
                }

                Bundle bundle = new Bundle();
                // Every outcome asks for a token resync, errors included.
                bundle.putBoolean(AuthenticatorConstants.KEY_RESYNC_TOKENS, true);

                // Checked in order: errors or an exceeded account limit, then a sent confirmation
                // email, then a failed user load, then success. For example,
                // account_limit_exceeded=true with no errors puts a null message and a
                // user-canceled error.
                if(error != null || accountLimitError){
                    bundle.putString(AuthenticatorConstants.KEY_ERROR_MESSAGE, error);
                    bundle.putString(AuthenticatorConstants.KEY_ACCOUNT_ACTION_ERROR, AuthenticatorConstants.ERROR_USER_CANCELED);
                }else if(emailConfirmationSent){
                    bundle.putString(AuthenticatorConstants.KEY_ERROR_MESSAGE, getString(com.pelnenix.bearing.R.string.confirmation_email_sent_message));
                    bundle.putString(AuthenticatorConstants.KEY_ACCOUNT_ACTION_ERROR, AuthenticatorConstants.ERROR_USER_CANCELED);
                }else if(user == null){
                    // Loading the user from the callback failed: reported like the errors above.
                    bundle.putString(AuthenticatorConstants.KEY_ERROR_MESSAGE, getString(com.pelnenix.bearing.R.string.cc_authentication_failed));
                    bundle.putString(AuthenticatorConstants.KEY_ACCOUNT_ACTION_ERROR, AuthenticatorConstants.ERROR_USER_CANCELED);
                }else{

                    // Reached only when the callback had no errors parameter and the user was
                    // loaded from the callback URI.
                    bundle.putString(AuthenticatorConstants.KEY_FULL_NAME, user.getFullName());
                    bundle.putString(AuthenticatorConstants.KEY_USERNAME, user.getEmail());
                    bundle.putString(AuthenticatorConstants.KEY_AUTHENTICATION_ACCESS_TOKEN, user.getAuthenticationAccessToken());
                    bundle.putString(AuthenticatorConstants.KEY_AUTHENTICATION_REFRESH_TOKEN, user.getAuthenticationRefreshToken());
                    bundle.putLong(AuthenticatorConstants.KEY_AUTHENTICATION_EXPIRATION, user.getAuthenticationExpiration().getTime());
                }

                // Stored so that finish(), reached through returnToApp, sends it with onResult
                // instead of a cancel.
                AuthenticationController.this.setAccountAuthenticatorResult(bundle);
                returnToApp(true);
                return null;
            }

        }).execute();
    }

    public void didStartGetRequest() {
        if (DEBUG)
            CCLogger.log(TAG, "didStartGetRequest", "Showing progress dialog");
        // A dialog already under "progress_indicator" is reused, so repeated calls do not stack
        // dialogs.
        SpinningProgressDialog progressDlg = getSpinningProgressDialogIfPresent();
        if (progressDlg == null) {
            progressDlg = new SpinningProgressDialog();
            progressDlg.show(getSupportFragmentManager(), "progress_indicator");
        }
        progressDlg.setTitle(getString(com.pelnenix.bearing.R.string.dialog_authenticating));
    }

    public void didFinishGetRequest(boolean success) {

        if (DEBUG)
            CCLogger.log(TAG, "didFinishGetRequest", "Dismissing progress dialog");

        SpinningProgressDialog progressDlg = getSpinningProgressDialogIfPresent();
        if (progressDlg != null ) {
            // Dismissed only while still attached; state loss is allowed because the task may end
            // after the state was saved.
            if (progressDlg.getFragmentManager() != null){
                progressDlg.dismissAllowingStateLoss();
            }
        }

        if (!success) {
            Toast.makeText(this, com.pelnenix.bearing.R.string.cc_authentication_failed, Toast.LENGTH_SHORT).show();
        }

        returnToApp(success);
    }

    private SpinningProgressDialog getSpinningProgressDialogIfPresent(){
        SpinningProgressDialog progressDlg = null;
        if (getSupportFragmentManager() != null && getSupportFragmentManager().findFragmentByTag("progress_indicator") instanceof SpinningProgressDialog) {
           progressDlg = (SpinningProgressDialog) getSupportFragmentManager().findFragmentByTag("progress_indicator");
        }
        return progressDlg;
    }

    public void returnToApp(boolean success) {
        // The action is cleared before leaving. The result code follows success.
        PreferencesHelper.setIsFirstLoad(false);
        authenticationAction = null;
        setResult(success ? Activity.RESULT_OK : Activity.RESULT_CANCELED);

        // Redirects only with "login_update" on, a known event id, and an id different from the
        // app's selected one. For example, "A" against a selected "B" redirects; "A" against "A"
        // does not.
        boolean isRedirectToAuthEvent = ApplicationSettings.isFeatureEnabled("login_update") && selectedEventOid != null && !selectedEventOid.equals(Event.getSelectedEventOid());
        if(isRedirectToAuthEvent ) {
            Event authEvent = SyncObject.findFirstByOid(Event.class, selectedEventOid);
            Bundle bundle = new Bundle();
            // The event opens only when it is stored locally and downloaded; otherwise the screen
            // just finishes.
            if (authEvent != null && authEvent.isDownloaded()){
                bundle.putParcelable("com.pelnenix.activeEvent", authEvent);
                Navigator.getInstance().openEventUrl(selectedEventOid, "nx://eventGuide",
                        AuthenticationController.this, bundle);
            }
        }
        finish();

    }

    @Override
    public void finish() {
        // Each exit path goes through here, so the account manager always gets exactly one reply
        // per response object.
        if (accountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (resultBundle != null) {
                accountAuthenticatorResponse.onResult(resultBundle);
            }
            else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            accountAuthenticatorResponse = null;
        }

        super.finish();
    }

    /**
     * Catches the callback redirect and shows a progress dialog while a page loads.
     */
    private final class AuthenticationWebViewClient extends WebViewClient {

        private SpinningProgressDialog dialog;

        public AuthenticationWebViewClient() {
            super();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A prefix test on the raw URL string; returning true keeps the web view from loading
            // the callback itself.
            if (url.startsWith("nx")) {
                handleHubCallback(Uri.parse(url));
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // One dialog at a time, and none while the screen is being recreated for a
            // configuration change.
            if (dialog == null && !isChangingConfigurations())
                dialog = SpinningProgressDialog.showDialog(getSupportFragmentManager());
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Dismissed only while attached; the field is cleared so the next page start can show
            // a new dialog.
            if ((dialog != null) && (dialog.getFragmentManager() != null) ) {
                dialog.dismissAllowingStateLoss();
                dialog = null;
            }
        }
    }

}
