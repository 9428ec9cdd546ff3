/*
 * Carries the SDK's HTTP traffic over HttpURLConnection: conditional survey fetches keyed by ETag,
 * and image downloads to disk. setBaseUrl must run before getSurveys, because survey paths resolve
 * against that static URL; SyncProcess sets it in its constructor. Both public calls open
 * connections through open, for the shared timeouts and the disabled cache, URL-encode the RAT
 * into a query parameter, and stream bodies through copy. getSurveys leaves failed surveys out of
 * its map instead of throwing, while saveImage throws on any failure.
 */
package com.zenlavo.pollingsdk.network;

import com.zenlavo.pollingsdk.sync.model.SyncSurvey;
import com.zenlavo.pollingsdk.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Blocking HTTP calls to the polling server; call them off the main thread. */
public class Network {

    /**
     * Concatenating the Class appends its toString, which is "class " followed by the fully
     * qualified name.
     */
    private static final String TAG = "CVT_Polling" + Network.class;
    /**
     * Used for both the connect and the read timeout, so each phase gives up after 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * volatile, so a URL set on one thread is visible to whichever thread later calls getSurveys.
     */
    private static volatile URL baseUrl;

    /** The server's base URL (ending with '/'), set by the sync process. */
    public static void setBaseUrl(URL url) {
        baseUrl = url;
    }

    /**
     * GETs each survey, sending its stored ETag as If-None-Match. A survey whose request fails
     * is left out of the result.
     */
    public static Map<SyncSurvey, NetworkResponse> getSurveys(List<SyncSurvey> surveys,
                                                              Map<String, String> etags) {
        // LinkedHashMap keeps the input list's order, and a survey whose request failed simply has
        // no entry.
        Map<SyncSurvey, NetworkResponse> responses = new LinkedHashMap<SyncSurvey, NetworkResponse>();
        for (SyncSurvey survey : surveys) {
            HttpURLConnection connection = null;
            try {
                connection = open(new URL(baseUrl, "surveys/" + encode(survey.getSurveyId())
                        + "?rat=" + encode(survey.getActiveRat())));
                String etag = etags.get(survey.getSurveyId());
                if (etag != null) {
                    connection.setRequestProperty("If-None-Match", etag);
                }
                int code = connection.getResponseCode();
                String body = null;
                // Only a 200 body is read; a 304 or an error code still produces an entry, with a
                // null body plus its code and ETag.
                if (code == HttpURLConnection.HTTP_OK) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    copy(connection.getInputStream(), out);
                    body = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
                responses.put(survey, new NetworkResponse(code, body, connection.getHeaderField("ETag")));
            } catch (IOException e) {
                if (Logger.W) { Logger.w(TAG, "Failed to get survey " + survey.getSurveyId() + ": " + e); }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return responses;
    }

    /** GETs the image with the rat and writes it to path; any code but 200 throws. */
    public static void saveImage(String url, String rat, String path) throws IOException {
        // Appends the rat after '?' or, when the url already has a query, after '&'; e.g.
        // x/a.png?v=2 becomes x/a.png?v=2&rat=r.
        HttpURLConnection connection = open(new URL(url + (url.indexOf('?') < 0 ? '?' : '&')
                + "rat=" + encode(rat)));
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for image " + url);
            }
            File file = new File(path);
            File tmp = new File(path + ".tmp");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(tmp)) {
                copy(connection.getInputStream(), out);
            }
            // Renamed only when complete, so a broken download never counts as stored.
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot write image " + path);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // Bypasses the platform HTTP cache, so the explicit If-None-Match header alone decides
        // conditional fetches.
        connection.setUseCaches(false);
        return connection;
    }

    /**
     * Form-encodes as UTF-8, so a space becomes '+' and '/' becomes %2F;
     * UnsupportedEncodingException is itself an IOException.
     */
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Copies in 8 KB chunks until read returns -1, then closes only the input; closing out is left
     * to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
    }
}
