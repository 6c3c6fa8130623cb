/*
 * Every public method, whatever its arguments, ends in the private execute, which builds an OkHttp
 * request on one shared client with 15-second connect and read timeouts. sendRequest in JSON
 * format is the one path that turns params into a JSON body before execute sees them. The calls
 * are synchronous and block the calling thread, so they belong off the main thread.
 */
package com.zalsabex.sdk.networking;

import com.zalsabex.sdk.helper.Logger;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's HTTP calls over OkHttp. Parameters go in the query of a GET and in a form or JSON body
 * of a POST (in the query of a POST that has a body of its own); every call returns the response body (whatever the status), or null when the request
 * fails.
 */
public class HttpClient {

    /** How the parameters of a request are encoded. */
    public enum ResponseFormat { JSON, FORM }

    static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * One instance shares one OkHttpClient, and with it one connection pool, across the SDK.
     */
    private static final HttpClient instance = new HttpClient();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    public static HttpClient getInstance() {
        return instance;
    }

    public String get(String url, Map headers, boolean verbose, Map params, boolean secure) {
        return execute("GET", url, headers, params, null, verbose);
    }

    public String getForm(String url, Map params) {
        return execute("GET", url, null, params, null, false);
    }

    public String getWithPayload(String url, Map headers, String payload, boolean verbose, boolean secure) {
        return execute("GET", url, headers, null, RequestFactory.INSTANCE.createBody(payload, secure), verbose);
    }

    public String post(String url, Map headers, Map params, boolean verbose, String appKey, RequestBody body, boolean secure) {
        return execute("POST", url, headers, params, body, verbose);
    }

    public String request(String url, Map params, boolean secure) {
        return execute("GET", url, null, params, null, false);
    }

    public String signedRequest(String url, Map body, boolean secure, String appKey, ResponseFormat format) {
        return sendRequest(url, null, body, secure, appKey, null, false, format);
    }

    public String postForm(String url, Map params) {
        return execute("POST", url, null, params, null, false);
    }

    public String postJson(String url, Map headers, Map params) {
        // params become a JSON object sent as the body, and execute then also copies them into the
        // query because a body is present; params must not be null here.
        return execute("POST", url, headers, null, RequestFactory.INSTANCE.createBody(new org.json.JSONObject(params).toString(), false), false);
    }

    public String postWithBody(String url, Map params, Map headers, boolean verbose, String appKey, RequestBody body) {
        return execute("POST", url, headers, params, body, verbose);
    }

    public String sendRequest(String url, Map headers, Map params, boolean secure, String appKey, RequestBody body, boolean verbose) {
        return sendRequest(url, headers, params, secure, appKey, body, verbose, ResponseFormat.FORM);
    }

    public String sendRequest(String url, Map headers, Map params, boolean secure, String appKey, RequestBody body, boolean verbose, ResponseFormat format) {
        // Only when no body was given does the JSON format build one from params; with a body, or
        // with the FORM format, execute decides where params go, so FORM with no body sends a form
        // post.
        if (body == null && format == ResponseFormat.JSON && params != null) {
            return execute("POST", url, headers, null, RequestFactory.INSTANCE.createBody(new org.json.JSONObject(params).toString(), false), verbose);
        }
        return execute("POST", url, headers, params, body, verbose);
    }

    /** A GET, and a POST with a body, carry params in the query; a POST without a body sends params as a form. */
    private String execute(String method, String url, Map headers, Map params, RequestBody body, boolean verbose) {
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            Logger.error("invalid url %s", url);
            return null;
        }
        Request.Builder request = new Request.Builder();
        // A POST with its own body cannot also carry a form, so its params move into the query:
        // params {a=1} with a JSON body go to url?a=1.
        if (method.equals("GET") || body != null) {
            HttpUrl.Builder query = parsed.newBuilder();
            if (params != null) {
                // Values pass through String.valueOf, so a null value is sent as the text "null".
                for (Object key : params.keySet()) query.addQueryParameter(String.valueOf(key), String.valueOf(params.get(key)));
            }
            parsed = query.build();
        }
        if (method.equals("GET")) {
            request.url(parsed).get();
        } else {
            // Without params this still posts an empty form, since OkHttp requires a body for
            // POST.
            if (body == null) {
                FormBody.Builder form = new FormBody.Builder();
                if (params != null) {
                    for (Object key : params.keySet()) form.add(String.valueOf(key), String.valueOf(params.get(key)));
                }
                body = form.build();
            }
            request.url(parsed).post(body);
        }
        if (headers != null) {
            // header replaces any earlier value of the same name rather than adding another.
            for (Object key : headers.keySet()) request.header(String.valueOf(key), String.valueOf(headers.get(key)));
        }
        try (Response response = client.newCall(request.build()).execute()) {
            // The body is read for every status code, so an error page or a JSON error reply comes
            // back as text, and callers tell success apart by parsing it; try-with-resources
            // closes the response after reading.
            String text = response.body() != null ? response.body().string() : null;
            if (verbose) Logger.debug("%s %s -> %d %s", method, url, response.code(), text);
            return text;
        } catch (IOException e) {
            Logger.exception(e);
            return null;
        }
    }
}
