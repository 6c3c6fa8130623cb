/*
 * Builds one HTTP request from a method, parameters, headers and options, then hands it to the
 * HttpClient singleton through dispatchRequest. executeSync runs dispatchRequest on a background
 * task and blocks until it finishes, returning the body or null after logging the failure.
 * executeAsync runs that same blocking path on another background thread, then passes the result
 * to the callback on the UI thread. The callback gets a String or a JSONObject depending on its
 * type. requestString and fetchJson build a one-off request without a callback. setSecure,
 * setSkipCache and setEndpoint only take effect if called before executing.
 */
package network;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.ToNumberPolicy;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixtefen.pay.android.ErrorCode2;

import errors.AuthException;
import logging.ErrorLogger;
import bolts.Task;

/**
 * Http request builder/executor.
 * A request runs either synchronously ({@link #executeSync(String)}) or in the background
 * with the response passed to its callback ({@link #executeAsync(String)}).
 */
public class ApiRequest {

    public enum HttpMethod {
        GET, POST
    }

    /**
     * Chooses between the JSON-body POST and the parameter POST in dispatchRequest; each
     * constructor shown sets MAP.
     */
    private enum BodyType {
        MAP, JSON
    }

    /**
     * deliverResult checks which subtype this is; a null callback, or one of neither subtype,
     * receives nothing.
     */
    public interface Callback {
    }

    public interface StringCallback extends Callback {
        void onResult(String response);
    }

    public interface JsonCallback extends Callback {
        void onCompleted(JSONObject response);
    }

    /**
     * Integral numbers parse to Long and others to Double, e.g. "3" gives 3L and "3.5" gives 3.5.
     */
    public static final Gson gson = new com.google.gson.GsonBuilder()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .setNumberToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    private final HttpMethod method;
    private final Callback callback;
    private final List<NameValuePair> params;
    private Map<String, String> headers;
    /**
     * When non-empty, GET and the parameter POST use the *WithEndpoint calls, which are not given
     * skipCache.
     */
    private String endpoint;
    /**
     * Passed as the last argument to every HttpClient call; requestString fills it from useTor.
     */
    private boolean secure;
    private boolean skipCache = false;
    private JSONObject jsonBody;

    private final BodyType bodyType;

    public ApiRequest(HttpMethod method,
                      List<NameValuePair> params,
                      Map<String, String> headers) {
        this(method, params, headers, null);
    }

    public ApiRequest(HttpMethod method,
                      List<NameValuePair> params,
                      Map<String, String> headers,
                      Callback callback) {
        this.method = method;
        this.params = params;
        this.headers = headers;
        this.bodyType = BodyType.MAP;
        this.callback = callback;
    }

    /**
     * Leaves params null, so HttpClient receives null parameters.
     */
    public ApiRequest(HttpMethod method, Map<String, String> headers) {
        this(method, null, headers);
    }

    public ApiRequest(HttpMethod method, Map<String, String> headers, Callback callback) {
        this(method, null, headers, callback);
    }

    /**
     * A null response reaches a StringCallback as "", and a null or empty one reaches a
     * JsonCallback as null. Non-JSON text throws JSONException into the task chain, which
     * handleError then logs.
     */
    private void deliverResult(String response) throws JSONException {
        if (callback instanceof StringCallback) {
            ((StringCallback) callback).onResult(null != response ? response : "");
        } else if (callback instanceof JsonCallback) {
            ((JsonCallback) callback).onCompleted(
                    !TextUtils.isEmpty(response) ? new JSONObject(response) : null);
        }
    }

    /**
     * Blocks the calling thread until the request finishes; returns null on failure.
     */
    public static String requestString(HttpMethod method,
                                       String uri,
                                       Map<String, String> headers,
                                       boolean useTor,
                                       boolean skipCache) {
        ApiRequest request = new ApiRequest(method, headers);
        request.setSecure(useTor);
        request.setSkipCache(skipCache);
        return request.executeSync(uri);
    }

    private String callSync(String uri) throws Exception {
        return executeSync(uri);
    }

    /**
     * Runs on the UI executor; a faulted task or a null body both deliver null.
     */
    private Object handleResult(Task<String> task) throws Exception {
        if (task.isFaulted() || task.getResult() == null) {
            deliverResult(null);
        } else {
            deliverResult(task.getResult());
        }
        return null;
    }

    /**
     * The task is faulted only when handleResult threw, e.g. from a JSON parse error; it then logs
     * and delivers null.
     */
    private Object handleError(Task<?> task) throws Exception {
        if (task.isFaulted()) {
            ErrorLogger.log(task.getError());
            deliverResult(null);
        }
        return null;
    }

    private String dispatchRequest(String uri) throws Exception{
        String response = null;
        switch (method) {
            case GET:
                response = !TextUtils.isEmpty(endpoint) ?
                        HttpClient.getInstance().getWithEndpoint(uri, headers, endpoint, secure) :
                        HttpClient.getInstance().get(uri, headers, skipCache, params, secure);
                break;

            case POST:
                // For POST, the JSON body wins over the endpoint, and the endpoint wins over the
                // plain post.
                response = bodyType == BodyType.JSON ?
                        HttpClient.getInstance().postJson(uri, params, jsonBody, false, secure) :
                        !TextUtils.isEmpty(endpoint) ?
                        HttpClient.getInstance().postWithEndpoint(uri, params, headers, endpoint, secure) :
                        HttpClient.getInstance().post(uri, params, headers, skipCache, null, null, secure);
                break;
        }
        return response;
    }

    public static JSONObject fetchJson(HttpMethod method, String uri, Map<String, String> headers, boolean secure) throws Exception{
        String response = ApiRequest.requestString(method, uri, headers, secure, false);
        JSONObject json;
        // Any parse exception becomes AuthException with NETWORK_RESPONSE_PARSE_FAIL, so callers
        // see a single error type for a bad body.
        try {
            json = new JSONObject(response);
        } catch (Exception ex) {
            throw new AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL);
        }
        return json;
    }

    /**
     * Runs the request in the background and passes the response to the callback, if one was given.
     * @param uri End point URL to send the request to.
     */
    public void executeAsync(final String uri) {
        // handleResult runs on Task.UI_THREAD_EXECUTOR; handleError runs on the task that step
        // returns.
        Task.callInBackground(() -> callSync(uri)).continueWith(result -> handleResult(result), Task.UI_THREAD_EXECUTOR).continueWith(result -> handleError(result));

    }

    /**
     * Runs the request and blocks the calling thread until it has finished.
     * @param uri End point URL to send the request to.
     * @return The response to the request, or null if it failed.
     */
    public String executeSync(final String uri) {
        String response = null;
        // dispatchRequest runs on a background executor while this thread waits, so calling this
        // from the UI thread stalls it.
        Task<String> theTask = Task.callInBackground(() -> dispatchRequest(uri));

        try {
            theTask.waitForCompletion();
            // A faulted or cancelled task leaves response null.
            if (!theTask.isFaulted() && !theTask.isCancelled()) {
                response = theTask.getResult();
            } else {
                ErrorLogger.log(theTask.getError());
            }
        } catch (InterruptedException e) {
            ErrorLogger.log(e);
        }

        return response;
    }

    public ApiRequest setSecure(boolean secure) {
        this.secure = secure;
        return this;
    }

    /**
     * Unlike the other setters, this returns void and cannot be chained.
     */
    public void setSkipCache(boolean skipCache) {
        this.skipCache = skipCache;
    }

    public ApiRequest setEndpoint(String endpoint) {
        this.endpoint = endpoint;
        return this;
    }

}
