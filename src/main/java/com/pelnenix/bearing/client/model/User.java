/*
 * Keeps the signed-in user as JSON text in the private "user" preferences and fetches that JSON
 * from the server's api/v3/user endpoint. getInstance parses the stored text again only when it
 * differs from the text the cached instance was built from, so the next call after
 * loadUserFromEvent commits new JSON returns the new user. Accessors read fields of the parsed
 * object and give null for absent keys and JSON nulls. loadUserFromEvent does its network work on
 * the calling thread.
 */
package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.pelnenix.app6BrF6yuxLD.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Scanner;

/**
 * The signed-in user, kept as the server's user JSON in the preferences "user" under "user_json".
 */
public class User {

    private static final String TAG = User.class.getSimpleName();
    private static final String KEY_USER_JSON = "user_json";

    /**
     * Cached user; replaced whenever the stored text no longer equals its source.
     */
    private static User instance;

    /** The stored text this user was read from. */
    private final String source;
    private final JSONObject json;

    private User(String source) {
        this.source = source;
        JSONObject parsed;
        try {
            parsed = new JSONObject(source);
        } catch (JSONException e) {
            CCLogger.error(TAG, "User", "unreadable stored user", e);
            parsed = new JSONObject();
        }
        json = parsed;
    }

    /**
     * The stored user; an empty user (all values null) when nobody is signed in.
     */
    public static synchronized User getInstance() {
        // With nothing stored the default "{}" yields an empty user.
        String stored = getPreferences().getString(KEY_USER_JSON, "{}");
        // Compares text, not parsed values, so reformatted but equal JSON still makes a new
        // instance.
        if (instance == null || !stored.equals(instance.source)) {
            instance = new User(stored);
        }
        return instance;
    }

    public String getIdent() {
        return optString("ident");
    }

    public boolean hasProfileForEvent(String eventOid) {
        // A missing or non-array "event_oids" gives false; a null eventOid throws
        // NullPointerException once the array has entries.
        JSONArray eventOids = json.optJSONArray("event_oids");
        for (int i = 0; eventOids != null && i < eventOids.length(); i++) {
            if (eventOid.equals(eventOids.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public String getFullName() {
        return optString("full_name");
    }

    public String getEmail() {
        return optString("email");
    }

    public String getAuthenticationAccessToken() {
        return optString("access_token");
    }

    public String getAuthenticationRefreshToken() {
        return optString("refresh_token");
    }

    public Date getAuthenticationExpiration() {
        // Null when "expires_at" is absent or not in the REST format parseRESTDate accepts.
        return DateUtility.parseRESTDate(optString("expires_at"));
    }

    /**
     * Asks the server for the user the callback names (its "code", else its "access_token" with
     * "refresh_token") and keeps it as the signed-in user. Blocking; null on any failure.
     */
    public static User loadUserFromEvent(Uri callback) {
        // The path is appended directly to the base URL string, so that resource must end with a
        // slash.
        Uri.Builder builder = Uri.parse(ApplicationDelegate.getContext().getString(R.string.cc_api_base_url) + "api/v3/user").buildUpon();
        String code = callback.getQueryParameter("code");
        String accessToken = callback.getQueryParameter("access_token");
        // A code wins: when the callback carries one, its access_token and refresh_token are not
        // sent.
        if (code != null) {
            builder.appendQueryParameter("code", code);
        } else if (accessToken != null) {
            builder.appendQueryParameter("access_token", accessToken);
            String refreshToken = callback.getQueryParameter("refresh_token");
            if (refreshToken != null) {
                builder.appendQueryParameter("refresh_token", refreshToken);
            }
        } else {
            CCLogger.warn(TAG, "loadUserFromEvent", "callback has neither code nor access_token");
            return null;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            // getResponseCode sends the request; any status other than 200 returns null.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                CCLogger.warn(TAG, "loadUserFromEvent", "user request failed, status=" + status);
                return null;
            }
            String body;
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The "\A" delimiter makes the whole stream one token; an empty body gives "",
                // which fails to parse below and returns null.
                body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
            }
            // The body is parsed and written back out, so only a JSON object is stored; commit
            // writes synchronously, so getInstance sees it.
            getPreferences().edit().putString(KEY_USER_JSON, new JSONObject(body).toString()).commit();
            return getInstance();
        } catch (IOException | JSONException e) {
            CCLogger.error(TAG, "loadUserFromEvent", "could not load the user", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String optString(String name) {
        // isNull is true for both a missing key and JSON null, which keeps optString from
        // returning "" or "null" for them.
        return json.isNull(name) ? null : json.optString(name);
    }

    private static SharedPreferences getPreferences() {
        return ApplicationDelegate.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
    }
}
