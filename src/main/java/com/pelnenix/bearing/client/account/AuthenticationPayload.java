/*
 * Tracks a challenge sign-in for one event. It keeps the latest server JSON response, from which
 * the current challenge id and url are read. It also keeps each submitted answer by challenge id,
 * so a revisited challenge shows its earlier values. buildAnswerPayload records an answer and
 * builds its request body in one call. The state is Parcelable: the response is written as a JSON
 * string and the answers as a typed list, and both are read back in that order.
 */
package com.pelnenix.bearing.client.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * State of a challenge sign-in: the server's last response and the answers given so far.
 */
public class AuthenticationPayload implements Parcelable {

    private static final String TAG = AuthenticationPayload.class.getSimpleName();
    private final String eventOid;
    private final String redirectUrl;
    /**
     * Starts as an empty object so getCurrentChallenge works before any response is saved.
     */
    private JSONObject serverResponse = new JSONObject();
    private final Map<String, AuthChallengeAnswer> answers = new HashMap<>();

    public AuthenticationPayload(String eventOid, String redirectUrl) {
        this.eventOid = eventOid;
        this.redirectUrl = redirectUrl;
    }

    private AuthenticationPayload(Parcel in) {
        eventOid = in.readString();
        redirectUrl = in.readString();
        try {
            // If the stored text cannot be parsed, the error is logged and the empty response from
            // the field initializer is kept.
            serverResponse = new JSONObject(in.readString());
        } catch (JSONException e) {
            CCLogger.error(TAG, "AuthenticationPayload", "unreadable server response", e);
        }
        // Rebuilds the map from the list; when two answers share a challenge id, the last one read
        // wins.
        for (AuthChallengeAnswer answer : in.createTypedArrayList(AuthChallengeAnswer.CREATOR)) {
            answers.put(answer.getChallengeId(), answer);
        }
    }

    public void saveServerResponse(JSONObject response) {
        serverResponse = response;
    }

    /** {id, url} of the challenge in the last response; empty strings when it names none. */
    public String[] getCurrentChallenge() {
        JSONObject challenge = serverResponse.optJSONObject("challenge");
        if (challenge == null) {
            challenge = new JSONObject();
        }
        return new String[]{challenge.optString("id"), challenge.optString("url")};
    }

    public AuthChallengeAnswer getChallengeAnswerForChallenge(String challengeId) {
        AuthChallengeAnswer answer = answers.get(challengeId);
        // An unknown id yields a fresh empty answer that is not stored; it is kept only once it is
        // passed to buildAnswerPayload.
        return answer != null ? answer : new AuthChallengeAnswer(challengeId);
    }

    /** Keeps the answer and returns the request body that sends it. */
    public JSONObject buildAnswerPayload(AuthChallengeAnswer answer) {
        answers.put(answer.getChallengeId(), answer);
        JSONObject payload = new JSONObject();
        try {
            payload.put("challenge_id", answer.getChallengeId());
            // For example, a "regcode" answer with regcode=X1 gives
            // {"challenge_id":"regcode","answers":{"regcode":"X1"},…}. A null eventOid or
            // redirectUrl leaves that key out, because JSONObject.put removes a key set to null.
            payload.put("answers", new JSONObject(answer.getFields()));
            payload.put("event_oid", eventOid);
            payload.put("redirect_url", redirectUrl);
        } catch (JSONException e) {
            CCLogger.error(TAG, "buildAnswerPayload", "could not build the answer payload", e);
        }
        return payload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(eventOid);
        dest.writeString(redirectUrl);
        dest.writeString(serverResponse.toString());
        // Answers go out as a list in map order; the reader rebuilds the keys from each answer's
        // challenge id.
        dest.writeTypedList(new ArrayList<>(answers.values()));
    }

    public static final Creator<AuthenticationPayload> CREATOR = new Creator<AuthenticationPayload>() {
        @Override
        public AuthenticationPayload createFromParcel(Parcel in) {
            return new AuthenticationPayload(in);
        }

        @Override
        public AuthenticationPayload[] newArray(int size) {
            return new AuthenticationPayload[size];
        }
    };
}
