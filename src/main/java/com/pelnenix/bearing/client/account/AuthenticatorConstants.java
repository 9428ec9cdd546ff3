/*
 * Holds the string keys, plus the one error value for a user cancel, that code uses to fill and
 * read an account result Bundle; the class cannot be instantiated.
 */
package com.pelnenix.bearing.client.account;

/** Keys and values of the AccountManager result bundle AuthenticationController returns. */
public final class AuthenticatorConstants {

    public static final String KEY_RESYNC_TOKENS = "resync_tokens";
    public static final String KEY_ERROR_MESSAGE = "error_message";
    public static final String KEY_ACCOUNT_ACTION_ERROR = "account_action_error";
    public static final String KEY_FULL_NAME = "full_name";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_AUTHENTICATION_ACCESS_TOKEN = "authentication_access_token";
    public static final String KEY_AUTHENTICATION_REFRESH_TOKEN = "authentication_refresh_token";
    public static final String KEY_AUTHENTICATION_EXPIRATION = "authentication_expiration";

    public static final String ERROR_USER_CANCELED = "user_canceled";

    /**
     * Private, so only the constants are used.
     */
    private AuthenticatorConstants() {
    }
}
