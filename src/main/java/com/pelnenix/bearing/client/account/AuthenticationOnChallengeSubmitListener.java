package com.pelnenix.bearing.client.account;

/**
 * Implemented by the activity that sends a challenge's answer to the server.
 */
public interface AuthenticationOnChallengeSubmitListener {
    void onSubmitChallengeAnswer(int httpMethod, String url, AuthChallengeAnswer answer);
}
