package app.signaling;

import http.HttpClient;
import http.HttpRequest;
import http.HttpResponse;
import http.ResponseCallback;

import com.zalsabex.sdk.helper.Logger;

import logging.LoggingInterceptor;

/**
 * HTTP client for Vodka SDK
 */
public abstract class VodkaHttpClient {
    /**
     * A single client is shared by every call in the process. It is built when this class first
     * loads.
     */
    private static final HttpClient httpClient = createHttpClient();

    private static HttpClient createHttpClient() {
        LoggingInterceptor loggingInterceptor =
                new LoggingInterceptor(message -> Logger.tag("OkHttp").debug(message));
        // BODY level writes the full request and response bodies to the debug log.
        loggingInterceptor.setLevel(LoggingInterceptor.LogLevel.BODY);

        return new HttpClient.Builder().addInterceptor(loggingInterceptor).build();
    }

    /**
     * Executes an HTTP request asynchronously
     * @param request The HTTP request to execute
     * @param callback The callback to handle the response or failure asynchronously
     */
    public static void enqueue(HttpRequest request, ResponseCallback callback) {
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Blocks the calling thread until the response arrives. The caller owns the response and
     * closes it.
     */
    public static HttpResponse execute(HttpRequest request) {
        return httpClient.newCall(request).execute();
    }
}
