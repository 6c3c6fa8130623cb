/*
 * Sends a form request through the shared HttpClient, using GET only for the GET method and POST
 * otherwise. It parses the body with NetworkRequest's Gson into the given class; a null body
 * returns null.
 */
package com.zalsabex.sdk.networking;

import java.util.Map;

/**
 * One request whose JSON reply is read into the given class.
 */
public final class RequestHelper {
    private RequestHelper() {
    }

    public static Object request(NetworkRequest.HttpMethod method, String url, Map params, Class<?> type) {
        String body = method == NetworkRequest.HttpMethod.GET
                ? HttpClient.getInstance().getForm(url, params)
                : HttpClient.getInstance().postForm(url, params);
        return body == null ? null : NetworkRequest.gson.fromJson(body, type);
    }
}
