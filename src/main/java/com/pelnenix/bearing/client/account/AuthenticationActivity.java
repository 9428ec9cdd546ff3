/*
 * Runs a multi-step sign-in as a series of challenge screens served as JSON for the active event.
 * onCreate builds an AuthenticationPayload and sends a GET. Each response is stored in the
 * payload, and the payload's current challenge id picks a fragment, which is added to or swapped
 * into one container under one shared tag. Fragments send answers back through
 * onSubmitChallengeAnswer, which posts a body built by the payload, and the response repeats the
 * cycle. The back stack depth decides whether the toolbar shows a cancel or an up button.
 */
package com.pelnenix.bearing.client.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.app6BrF6yuxLD.R;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.bearing.widget.BaseToolbarActivity;
import com.pelnenix.util.CCLogger;
import com.google.common.net.MediaType;

import org.json.JSONObject;

public class AuthenticationActivity extends BaseToolbarActivity implements AuthenticationOnChallengeSubmitListener, ActiveEventHelper.IActiveEventContext {

    private static final String TAG = AuthenticationActivity.class.getSimpleName();
    /**
     * Given both to the new payload and to the first challenge URL, so the two use the same value.
     */
    private String authorizedRedirectUrl = "nx://auth";
    /**
     * The one tag under which whichever challenge fragment is shown is added or replaced, so
     * looking it up finds the fragment on screen.
     */
    String DEFAULT_FRAGMENT_TAG = "authenticationFragment";
    int DEFAULT_CONTAINER_ID = R.id.container;
    /**
     * Keeps the server responses and answers across steps; it is put into the saved state and read
     * back after recreation.
     */
    private AuthenticationPayload authPayload;
    private Event event;

    @Override
    protected void onCreate(Bundle instanceState) {

        super.onCreate(instanceState);

        // Sets the event before anything reads it; the payload and the first URL below both call
        // event.getOid().
        ActiveEventHelper.initActiveEvent(instanceState, getIntent(), this);

        // A fresh start creates the payload and fetches the first challenge. After recreation the
        // payload is restored and the toolbar button is reset; the first challenge is fetched again
        // only when no challenge was on screen, as when its response came after the state was saved.
        if (instanceState == null) {
            authPayload = new AuthenticationPayload(event.getOid(), authorizedRedirectUrl);
        }
        else {
            setupBackOrCloseButton();
            authPayload = instanceState.getParcelable("authPayload");
        }
        if (instanceState == null || getSupportFragmentManager().findFragmentByTag(DEFAULT_FRAGMENT_TAG) == null) {
            makeAuthenticationRequest(Request.Method.GET, CompassUriBuilder.getAuthenticationUrl(event.getOid(),
                    authorizedRedirectUrl), null);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActiveEventHelper.saveActiveEvent(outState, this);
        outState.putParcelable("authPayload", authPayload);
    }

    @Override
    public void onBackPressed() {
        // The back stack is popped first, so the button choice below sees the new depth.
        super.onBackPressed();
        setupBackOrCloseButton();
    }

    @Override
    protected int specifyContentViewId() {
        return R.layout.authentication_activity;
    }

    @Override
    public Event getActiveEvent() {
        return event;
    }

    @Override
    public void setActiveEvent(Event event) {
        this.event = event;
    }

    /**
     * Success responses go to changeFragmentOrPassResultBack. Errors are only logged, so no screen
     * change follows a failed request.
     */
    protected void makeAuthenticationRequest(int httpMethod, final String url, JSONObject payload) {
        NetworkQueue.CCJsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(httpMethod, url, payload,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        changeFragmentOrPassResultBack(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CCLogger.warn(TAG, "request error: " + error.getMessage());
            }
        });

        // The body is declared as JSON with a UTF-8 charset, while Accept sends the same type
        // without the charset parameter.
        request.setContentType(MediaType.JSON_UTF_8.toString());
        request.addHeader("Accept", MediaType.JSON_UTF_8.withoutParameters().toString());
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    private void changeFragmentOrPassResultBack(JSONObject response) {

        // A response that arrives after this screen was destroyed, e.g. by rotation, is dropped;
        // the recreated screen fetches its own.
        if (getSupportFragmentManager() != null && !isDestroyed()) {

            authPayload.saveServerResponse(response);

            // Element 0 is the challenge id and element 1 its URL, which is handed to the
            // fragment.
            String currentChallenge[] = authPayload.getCurrentChallenge();
            String currentChallengeId = currentChallenge[0];
            String currentChallengeUrl = currentChallenge[1];
            FragmentManager fm = getSupportFragmentManager();

            // When the fragment on screen already shows this challenge id, it is left in place
            // with its current input and nothing below runs.
            boolean sameAsCurrent = false;
            if (fm.findFragmentByTag(DEFAULT_FRAGMENT_TAG) != null) {
                Fragment frag = fm.findFragmentByTag(DEFAULT_FRAGMENT_TAG);
                if (frag instanceof AuthenticationChallengeFragmentCallback) {
                    AuthenticationChallengeFragmentCallback authFrag = (AuthenticationChallengeFragmentCallback) frag;
                    String currentChallengeFragId = authFrag.getChallengeId();
                    if (!TextUtils.isEmpty(currentChallengeFragId) && currentChallengeFragId.equals(currentChallengeId))
                        sameAsCurrent = true;
                }
            }

            if (!sameAsCurrent) {

                // Ids with no fragment ("email-lookup", "check-email" or any unlisted id) give
                // null, and the screen stays as it is.
                Fragment newChallengeFragment = getFragmentByChallengeId(currentChallengeId);
                if (newChallengeFragment != null) {
                    Bundle bundle = new Bundle();
                    // The answer the payload holds for this challenge id travels to the fragment
                    // together with the URL it should post to.
                    bundle.putParcelable("answer",
                            authPayload.getChallengeAnswerForChallenge(currentChallengeId));
                    bundle.putString("url", currentChallengeUrl);
                    newChallengeFragment.setArguments(bundle);

                    FragmentTransaction transaction = fm.beginTransaction();

                    // The first challenge is added without a back-stack entry. Each later one
                    // replaces it and pushes an entry named by its id, so back returns to the
                    // previous challenge. For example, "regcode" followed by "names" leaves one
                    // entry, and the up button shows.
                    if (fm.findFragmentByTag(DEFAULT_FRAGMENT_TAG) != null) {
                        transaction.replace(DEFAULT_CONTAINER_ID, newChallengeFragment, DEFAULT_FRAGMENT_TAG);
                        transaction.addToBackStack(currentChallengeId);
                    }
                    else {
                        transaction.add(DEFAULT_CONTAINER_ID, newChallengeFragment, DEFAULT_FRAGMENT_TAG);
                    }

                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // A response may come after the state was saved while the screen is in the
                    // background; the challenge is still shown when it returns.
                    transaction.commitAllowingStateLoss();
                    // Runs the commit at once, so the back-stack count read next already includes
                    // it.
                    fm.executePendingTransactions();
                    setupBackOrCloseButton();

                }
            }
        }

    }

    private void setupBackOrCloseButton() {

        if (getSupportFragmentManager() != null) {

            // Zero entries means the first challenge is on screen: cancel. One or more: up.
            int num = getSupportFragmentManager().getBackStackEntryCount();

            if (num <= 0) {
                showCancelButton();
            }
            else {
                showUpButton();
            }
        }

    }

    /**
     * Maps a challenge id to a new fragment instance; only "regcode" and "names" produce one.
     */
    protected Fragment getFragmentByChallengeId(String id) {
        Fragment fragment = null;
        switch (id) {
            case "email-lookup":
                break;
            case "check-email":
                break;
            case "regcode":
                fragment = new AuthenticationChallengeRegCodeFragment();
                break;
            case "names":
                fragment = new AuthenticationChallengeNamesFragment();
                break;
        }
        return fragment;
    }

    @Override
    public void onSubmitChallengeAnswer(int httpMethod, String url, AuthChallengeAnswer authChallengeAnswer) {
        // The payload wraps the fragment's answer into the JSON body, and the fragment supplies
        // the method and URL.
        makeAuthenticationRequest(httpMethod, url, authPayload.buildAnswerPayload(authChallengeAnswer));
    }

}
