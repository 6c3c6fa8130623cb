package app.signaling;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import com.zalsabex.sdk.helper.Logger;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * HTTP client for Vodka SDK
 */
public abstract class VodkaHttpClient {
    /**
     * A single client is shared by every call in the process. It is built when this class first
     * loads.
     */
    private static final OkHttpClient httpClient = createHttpClient();

    private static OkHttpClient createHttpClient() {
        HttpLoggingInterceptor loggingInterceptor =
                new HttpLoggingInterceptor(message -> Logger.tag("OkHttp").debug(message));
        // BASIC level logs only the request and response lines, keeping headers and bodies out of
        // the debug log.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        return new OkHttpClient.Builder().addInterceptor(loggingInterceptor).build();
    }

    /**
     * Executes an HTTP request asynchronously
     * @param request The HTTP request to execute
     * @param callback The callback to handle the response or failure asynchronously
     */
    public static void enqueue(Request request, Callback callback) {
        httpClient.newCall(request).enqueue(callback);
    }

    /**
     * Blocks the calling thread until the response arrives. The caller owns the response and
     * closes it.
     */
    public static Response execute(Request request) throws IOException {
        return httpClient.newCall(request).execute();
    }
}
