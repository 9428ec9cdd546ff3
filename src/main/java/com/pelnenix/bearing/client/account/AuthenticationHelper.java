/*
 * Builds the server's sign-in, sign-up and confirmation URLs from the cc_api_base_url string
 * resource, each ending with the app's callback redirect_uri. It also decides, from the stored
 * User, whether an unexpired access token is present.
 */
package com.pelnenix.bearing.client.account;

import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.app6BrF6yuxLD.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.User;

import java.util.Date;

/** Web sign-in URLs and the signed-in user's access token. */
public class AuthenticationHelper {

    /**
     * Added as redirect_uri to every URL built here, after any other parameters.
     */
    private static final String REDIRECT_URI = "nx://callback";

    public static String buildAuthorizationUrl(String choice, String eventOid, String environment) {
        return buildUrl("oauth/authorize", "choice", choice, "event_oid", eventOid, "environment", environment);
    }

    public static String buildSignUpUrl() {
        return buildUrl("signup");
    }

    public static String buildAuthConfirmationUrl(String eventOid, String token) {
        // The event oid is percent-encoded before it joins the encoded path, so a slash in it
        // stays inside one segment.
        return buildUrl("api/v3/events/" + Uri.encode(eventOid) + "/confirmations", "confirmation_token", token);
    }

    /** {base}path with the non-null name/value pairs, then redirect_uri. */
    private static String buildUrl(String path, String... params) {
        String base = ApplicationDelegate.getContext().getString(R.string.cc_api_base_url);
        Uri.Builder builder = Uri.parse(base).buildUpon().appendEncodedPath(path);
        // Reads params as name, value pairs. A pair whose value is null is left out, and a
        // trailing name without a value is ignored; for example ("a", null, "b", "2") adds only
        // b=2.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                builder.appendQueryParameter(params[i], params[i + 1]);
            }
        }
        return builder.appendQueryParameter("redirect_uri", REDIRECT_URI).build().toString();
    }

    /** True when the signed-in user has an access token that has not expired. */
    public static boolean isAuthenticated() {
        User user = User.getInstance();
        Date expiration = user.getAuthenticationExpiration();
        // A token with no expiration counts as valid; an empty or null token never does.
        return !TextUtils.isEmpty(user.getAuthenticationAccessToken())
                && (expiration == null || expiration.after(new Date()));
    }

    public static String getLocalAccessToken() {
        return User.getInstance().getAuthenticationAccessToken();
    }
}
