/*
 * Holds one Volley request queue per application context and builds the headers every JSON request
 * sends. insertStandardHeaders merges Accept, an Access-Token while signed in, and the caller's
 * headers into a new map. CCJsonObjectRequest puts its own added headers on top of those when
 * Volley asks for them.
 */
package com.pelnenix.bearing.net.httpclient;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's one Volley request queue, re-created (and the old one stopped) when the application
 * context changes.
 */
public class NetworkQueue {

    private static NetworkQueue instance;

    private final Context context;
    private final RequestQueue requestQueue;

    private NetworkQueue(Context context) {
        this.context = context;
        requestQueue = Volley.newRequestQueue(context);
    }

    public static synchronized NetworkQueue getInstance() {
        Context context = ApplicationDelegate.getContext();
        // Compares the context by reference, not with equals.
        if (instance == null || instance.context != context) {
            if (instance != null) {
                // Stopping halts the old queue's dispatchers; requests still pending there are not
                // carried into the new queue.
                instance.requestQueue.stop();
            }
            instance = new NetworkQueue(context);
        }
        return instance;
    }

    public <T> Request<T> addToRequestQueue(Request<T> request) {
        return requestQueue.add(request);
    }

    /**
     * A new mutable map: Accept JSON and, when signed in, the Access-Token, then the given headers
     * (which win on a clash).
     */
    public static Map<String, String> insertStandardHeaders(Map<String, String> headers) {
        Map<String, String> result = new HashMap<>();
        // Insertion order sets precedence: caller headers are put last and overwrite Accept or
        // Access-Token.
        result.put("Accept", "application/json");
        if (AuthenticationHelper.isAuthenticated()) {
            result.put("Access-Token", AuthenticationHelper.getLocalAccessToken());
        }
        if (headers != null) {
            result.putAll(headers);
        }
        return result;
    }

    /** A JSON request that sends the standard headers, its own added headers and content type. */
    public static class CCJsonObjectRequest extends JsonObjectRequest {

        /**
         * Headers added through addHeader; they are applied after the standard ones, so they win
         * any clash.
         */
        private final Map<String, String> headers = new HashMap<>();
        private String contentType;

        public CCJsonObjectRequest(int method, String url, JSONObject body,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, body, listener, errorListener);
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            Map<String, String> result = insertStandardHeaders(super.getHeaders());
            result.putAll(headers);
            return result;
        }

        @Override
        public String getBodyContentType() {
            // Without an explicit content type, the JSON default of JsonObjectRequest is kept.
            return contentType != null ? contentType : super.getBodyContentType();
        }
    }
}
