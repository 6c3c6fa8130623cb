/*
 * Wraps a JSON string as an OkHttp request body tagged with HttpClient's JSON media type, through
 * a single shared instance; the payload goes in unchanged.
 */
package com.zalsabex.sdk.networking;

import okhttp3.RequestBody;

/**
 * Makes request bodies: a JSON payload as it is.
 */
public final class RequestFactory {
    public static final RequestFactory INSTANCE = new RequestFactory();

    private RequestFactory() {
    }

    public RequestBody createBody(String payload, boolean secure) {
        return RequestBody.create(payload, HttpClient.JSON_TYPE);
    }
}
