/*
 * Holds the answer to one sign-in challenge: the challenge id plus a map of field name to entered
 * text, kept in the order fields were first put. It travels through a Parcel, so a fragment can
 * read it from its arguments. The Parcel constructor must read the id and then the map, in the
 * same order writeToParcel writes them.
 */
package com.pelnenix.bearing.client.account;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values entered for one challenge, keyed by field name.
 */
public class AuthChallengeAnswer implements Parcelable {

    private final String challengeId;
    /**
     * Putting a field name that already exists replaces its value and keeps its place in the
     * order.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    public AuthChallengeAnswer(String challengeId) {
        this.challengeId = challengeId;
    }

    private AuthChallengeAnswer(Parcel in) {
        challengeId = in.readString();
        in.readMap(fields, AuthChallengeAnswer.class.getClassLoader());
    }

    public String getChallengeId() {
        return challengeId;
    }

    public String get(String field) {
        return fields.get(field);
    }

    public void put(String field, String value) {
        fields.put(field, value);
    }

    /**
     * Returns the live map, not a copy, so changes made through it show in this answer;
     * AuthenticationPayload turns it into the "answers" object of a request body.
     */
    Map<String, String> getFields() {
        return fields;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(challengeId);
        dest.writeMap(fields);
    }

    public static final Creator<AuthChallengeAnswer> CREATOR = new Creator<AuthChallengeAnswer>() {
        @Override
        public AuthChallengeAnswer createFromParcel(Parcel in) {
            return new AuthChallengeAnswer(in);
        }

        @Override
        public AuthChallengeAnswer[] newArray(int size) {
            return new AuthChallengeAnswer[size];
        }
    };
}
