package com.zenlavo.pollingsdk.network;

/** The outcome of one survey request. */
public class NetworkResponse {

    private final int responseCode;
    private final String response;
    private final String eTag;

    NetworkResponse(int responseCode, String response, String eTag) {
        this.responseCode = responseCode;
        this.response = response;
        this.eTag = eTag;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** The body of a 200 response; null for any other code (a 304 has none). */
    public String getResponse() {
        return response;
    }

    /** The ETag header as the server sent it (quotes kept), or null. */
    public String getETag() {
        return eTag;
    }
}
