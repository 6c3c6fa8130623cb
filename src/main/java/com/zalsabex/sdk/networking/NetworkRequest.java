/*
 * Builds and runs one HTTP call through the shared HttpClient and hands back the raw body text.
 * The call is GET or POST, with or without a payload string. A caller creates an instance with a
 * method and headers, sets the optional secure, debug and payload values, then calls executeSync
 * or executeAsync; those values are read only when the request runs, so they must be set first.
 * executeAsync runs executeSync on a background task, then turns the text into a string or JSON
 * callback on the UI thread. The static helpers execute and sendRequest do the whole job in one
 * call, and gson is a shared parser that keeps whole numbers as long.
 */
package com.zalsabex.sdk.networking;

import okhttp3.RequestBody;

import android.text.TextUtils;

import com.zalsabex.sdk.helper.Logger;
import bolts.Task;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.HashMap;
import java.util.Map;

import com.ixtefen.pay.android.ErrorCode2;
import errors.AuthException;

import org.json.JSONObject;

public class NetworkRequest {
    public enum HttpMethod { GET, POST }

    // Configuration
    private final HttpMethod method;
    /**
     * Header names mapped to values, passed unchanged to every HttpClient call.
     */
    private final Map headers;

    // Optional parameters
    private boolean secure = false;
    private boolean debug = false;
    /**
     * Body text; when null or empty, POST and GET fall back to their no-payload HttpClient calls.
     */
    private String payload;

    /**
     * Marker type; dispatch checks the concrete subtype and does nothing for a callback that is
     * neither StringCallback nor JsonCallback.
     */
    public interface Callback {}

    public NetworkRequest(HttpMethod method, Map<String, String> headers) {
        this.method = method;
        this.headers = headers;
    }

    public interface JsonCallback extends Callback {
        void onCompleted(JSONObject response);
    }

    public interface StringCallback extends Callback {
        void onResult(String result);
    }

    /**
     * One-shot synchronous call with no payload; returns null when the request faults, is
     * cancelled or is interrupted.
     */
    public static String execute(HttpMethod method, String url, Map<String, String> headers,
                                 boolean secure, boolean debug) {
        NetworkRequest networkRequest = new NetworkRequest(method, headers);
        networkRequest.setSecure(secure);
        networkRequest.setDebug(debug);
        return networkRequest.executeSync(url);
    }

    /**
     * Sends the fields that are not null and reads the body into the given response type; no body,
     * or one that is not JSON, fails with NETWORK_RESPONSE_PARSE_FAIL.
     */
    public static <T> T sendRequest(HttpMethod method, String url, Map<String, ?> fields, Class<T> type,
                                    boolean debug, boolean secure) throws AuthException {
        // Null values are dropped and the rest turned into strings, so {"a": 1, "b": null} sends
        // only a=1.
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, ?> e : fields.entrySet()) {
            if (e.getValue() != null) params.put(e.getKey(), String.valueOf(e.getValue()));
        }
        try {
            // A null result and any runtime failure from the request or the cast both end in the
            // same AuthException below.
            T response = type.cast(RequestHelper.request(method, url, params, type));
            if (response != null) return response;
        } catch (RuntimeException e) {
            Logger.error(e);
        }
        throw new AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL);
    }

    public void executeAsync(String url, Callback callback) {
        // Three steps: the request in the background, dispatch on the UI thread, then a last step
        // that logs and dispatches null if the dispatch step threw.
        Task.callInBackground(() -> executeSync(url))
                .continueWith(task -> {
                    // Parse and dispatch callback
                    if (task.isFaulted() || task.getResult() == null) {
                        // A faulted task or a null body still calls back, with "" for a
                        // StringCallback and null for a JsonCallback.
                        dispatch(null, callback);
                    } else {
                        dispatch(task.getResult(), callback);
                    }
                    return null;
                }, Task.UI_THREAD_EXECUTOR)
                .continueWith(task -> {
                    // handle Exception
                    if (task.isFaulted()) {
                        Logger.error(task.getError());
                        // Reached when the UI step faulted, for example on a body that is not
                        // JSON, so the callback can be invoked again here with null.
                        dispatch(null, callback);
                    }
                    return null;
                });
    }

    /**
     * Runs the request on a Bolts background task and blocks the calling thread until it finishes;
     * returns the body, or null on fault, cancel or interrupt.
     */
    public String executeSync(final String url) {
        Task<String> doHttpRequest = Task.callInBackground(() -> {
            switch (method) {
                case POST:
                    if (!TextUtils.isEmpty(payload)) {
                        RequestBody body = RequestFactory.INSTANCE.createBody(payload, secure);
                        // The secure flag is applied when the body is built, and debug is passed
                        // as false on this path.
                        return HttpClient.getInstance().postWithBody(url, null, headers, false, null, body);
                    }
                    return HttpClient.getInstance().post(url, null, headers, debug, null, null, secure);
                case GET:
                    if (!TextUtils.isEmpty(payload)) {
                        return HttpClient.getInstance().getWithPayload(url, headers, payload, debug, secure);
                    }
                    return HttpClient.getInstance().get(url, headers, debug, null, secure);
                default:
                    return null;
            }
        });
        try {
            // Blocks until the task ends, so calling this on the UI thread stalls it for the whole
            // request.
            doHttpRequest.waitForCompletion();
            if (doHttpRequest.isFaulted() || doHttpRequest.isCancelled()) {
                Logger.error(doHttpRequest.getError());
                return null;
            }
            // Execution successful
            return doHttpRequest.getResult();
        } catch (InterruptedException e) {
            Logger.error(e);
            return null;
        }
    }

    private void dispatch(String responseString, Callback callbackT) {
        try {
            if (callbackT instanceof StringCallback) {
                StringCallback callback = (StringCallback)callbackT;
                if (responseString == null) {
                    responseString = "";
                }
                callback.onResult(responseString);
            } else if (callbackT instanceof JsonCallback) {
                JsonCallback callback = (JsonCallback)callbackT;
                // Null or empty text gives a null JSONObject; text that is not JSON throws
                // JSONException, which is rethrown unchanged below.
                JSONObject jsonObject = TextUtils.isEmpty(responseString) ? null : new JSONObject(responseString);
                callback.onCompleted(jsonObject);
            }
        } catch (Throwable e) {
            // Rethrowing unchecked lets JSONException escape without a throws clause, so the
            // continuation task in executeAsync becomes faulted.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns this so calls can be chained; setDebug returns nothing and cannot be chained.
     */
    public NetworkRequest setSecure(boolean useHttps) {
        this.secure = useHttps;
        return this;
    }

    public void setDebug(boolean enableDebugLogging) {
        this.debug = enableDebugLogging;
    }

    // Get and Post methods uses this
    public NetworkRequest setPayload(String payload) {
        this.payload = payload;
        return this;
    }

    // Rethrows the original throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked throwable is thrown as is
        // and the declared return is never reached.
        throw (T) thrown;
    }

    /**
     * LONG_OR_DOUBLE turns 5 into a Long and 5.5 into a Double, where Gson's default gives a
     * Double for both.
     */
    public static final Gson gson = new GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setNumberToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();
}
