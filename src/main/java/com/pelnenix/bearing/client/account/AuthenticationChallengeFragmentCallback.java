package com.pelnenix.bearing.client.account;

/**
 * A fragment that shows one challenge.
 */
public interface AuthenticationChallengeFragmentCallback {
    String getChallengeId();
}
