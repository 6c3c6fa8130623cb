/*
 * Wraps the login, token and account-binding endpoints. Each third-party exchange method builds a
 * form map with the provider token, client id, optional create_grant and login_scenario. It sends
 * the map synchronously and passes the body to parseLoginResult together with a fixed integer,
 * which reaches AccessToken.fromJson. The async entry points run their request on a bolts
 * background thread through Task.callInBackground. Password and credential logins call their
 * callback on that thread. The secondary-token and bind-info calls hop to the UI executor with
 * continueWith. Save and recall go through TokenApi and turn a bad response into a faulted Task.
 */
package app.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zalsabex.sdk.LoginContext.LoginResult;
import com.zalsabex.sdk.PlatformSdk;
import com.zalsabex.sdk.PlatformSdk.ResultCallback;
import com.zalsabex.sdk.networking.model.BindPlatformInfoResponse;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.zalsabex.sdk.SdkConfig;
import com.ixtefen.pay.android.ErrorCode2;

import auth.AccessToken;
import auth.LoginParams;
import login.LoginCredentials;
import network.ApiClient;
import network.ApiRequest;
import network.ApiRequest.HttpMethod;
import network.ApiRequest.JsonCallback;
import network.ApiRequest.StringCallback;
import com.zalsabex.sdk.networking.ErrorCodeMapper;
import network.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import bolts.Task;

public class LoginApi {
    /**
     * Runs TokenApi.saveToken synchronously. Either an error or a failure flag becomes an
     * IllegalStateException carrying getError(), so the Task from saveTokenAsync ends faulted
     * instead of completing with a failed response.
     */
    private static SaveTokenResponse requestSaveToken(final String refreshToken, final String exchangeToken) throws Exception {

        SaveTokenResponse saveTokenRes = TokenApi.saveToken(refreshToken, exchangeToken);
        if (saveTokenRes.hasError() || saveTokenRes.isFailure()) {
            throw new IllegalStateException(saveTokenRes.getError());
        } else {
            return saveTokenRes;
        }
    }

    /**
     * Sends refreshToken under access_token and exchangeToken under refresh_token to the logout
     * URL through fetch. Whatever fetch returns is ignored, and no Task wraps the call.
     */
    public static void saveTokens(final String refreshToken, final String exchangeToken) {

        Map<String, String> params = new HashMap<>();
        params.put("access_token", refreshToken);
        params.put("refresh_token", exchangeToken);
        HttpClient.getInstance().fetch(SdkConfig.getLogoutUrl(), params);
    }

    /**
     * Turns a token-exchange response into a LoginResult and never returns null. Non-JSON gives
     * NETWORK_RESPONSE_PARSE_FAIL. A non-empty "error" is mapped through ErrorCodeMapper. A body
     * without "open_id" gives UNKNOWN_ERROR. A JSONException from AccessToken.fromJson gives
     * NETWORK_RESPONSE_PARSE_FAIL.
     */
    private static LoginResult parseLoginResult(final int token, final String result) {
        LoginResult loginResult = null;
        JSONObject resultJson = null;
        try {
            resultJson = new JSONObject(result);
        } catch (final JSONException e) {
            // Do nothing
        }

        if (resultJson != null) {
            // optString with a default of "" treats a missing key and an empty value alike. Only a
            // non-empty error short-circuits, and it takes precedence even when the body also
            // contains open_id.
            String error = resultJson.optString("error", "");
            if (!TextUtils.isEmpty(error)) {
                // The error text is mapped to an ErrorCode2, and only its integer value is stored
                // in the failure result.
                ErrorCode2 errorCode = ErrorCodeMapper.fromErrorString(error);
                loginResult = LoginResult.failure(errorCode.getValue());
            } else {

                if (resultJson.has("open_id")) {
                    try {
                        // token is the caller's fixed provider code, for example 3 from
                        // loginWithFacebook or 8 from loginWithGoogle. It is passed unchanged to
                        // AccessToken.fromJson along with the whole body.
                        AccessToken accessToken = AccessToken.fromJson(token, resultJson);
                        loginResult = LoginResult.success(accessToken);
                    } catch (JSONException e) {
                        loginResult = LoginResult.failure(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getValue());
                    }

                } else {
                    loginResult = LoginResult.failure(ErrorCode2.UNKNOWN_ERROR.getValue());
                }
            }
        } else {
            loginResult = LoginResult.failure(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getValue());
        }
        return loginResult;
    }

    /**
     * Runs recallTokenAsync on a background thread. An error response or an empty token list makes
     * the returned Task faulted with IllegalStateException.
     */
    public static Task<RecallTokenResponse> fetchRecallToken(String token) {
        return Task.callInBackground(() -> recallTokenAsync(token));
    }

    /**
     * Synchronous refresh-token grant. It posts grant_type=refresh_token with the given token to
     * the token URL and parses the reply as JSON, throwing JSONException for a non-JSON body.
     */
    public static JSONObject refreshAccessToken(String token) throws JSONException {
        final Map<String,String> params = new HashMap<>();
        params.put("refresh_token", token);
        params.put("grant_type", "refresh_token");

        String result = HttpClient.getInstance().post(SdkConfig.getTokenUrl(), params);
        return new JSONObject(result);
    }

    /**
     * Returns at once. The request and the stringCallback.onResult call both run on a bolts
     * background thread, not the caller's. If the request throws, the exception stays in the
     * discarded Task and the callback is never invoked.
     */
    public static void requestPasswordLogin(@NonNull final LoginParams loginParams, @NonNull final StringCallback stringCallback) {

        Task.callInBackground(() -> loginWithPasswordAsync(loginParams, stringCallback));
    }

    /**
     * Exposes requestSaveToken as a Task. A rejected save shows up as a faulted Task holding
     * IllegalStateException rather than as a result.
     */
    public static Task<SaveTokenResponse> saveTokenAsync(final String refreshToken, final String exchangeToken) {

        return Task.callInBackground(() -> requestSaveToken(refreshToken, exchangeToken));
    }

    /**
     * Sends secondaryToken under access_token and openId under secondary_access_token, together
     * with PlatformSdk's app id, to the bind-create URL.
     */
    public static void exchangeSecondaryTokenAsync(final String secondaryToken, final String openId, @NonNull final JsonCallback jsonCallback) {
        // The continuation runs on Task.UI_THREAD_EXECUTOR, so the callback is invoked on the main thread with
        // the background task's getResult(), whether or not the request succeeded.
        Task.callInBackground(() -> requestSecondaryToken(secondaryToken, openId))
                .continueWith(jsonObjectTask -> completeSecondaryToken(jsonCallback, jsonObjectTask), Task.UI_THREAD_EXECUTOR);

    }

    /**
     * Exchanges a provider access token for an SDK login and parses the reply with provider code
     * 3. The result comes from parseLoginResult, whose every branch assigns a LoginResult.
     */
    @NonNull
    public static LoginResult loginWithFacebook(final String fbAccessToken, final String redirectUri, final String appId, final String clientKey, final boolean createOpenIdCopy, final String scene) {

        Map<String, String> params = new HashMap<>();
        params.put("facebook_access_token", fbAccessToken);
        params.put("redirect_uri", redirectUri);
        // source is the text of PlatformSdk.getSystemVersion(). The Line, VK, Twitter and Google
        // auth-code exchanges do not send it.
        params.put("source", PlatformSdk.getSystemVersion().toString());
        params.put("client_id", appId);
        // client_secret carries the clientKey argument here. loginWithGoogle fills the same key
        // from its clientId argument.
        params.put("client_secret", clientKey);
        // create_grant is sent only when createOpenIdCopy is true, and then with the text "false".
        // Otherwise the key is absent from the request.
        if (createOpenIdCopy) {
            params.put("create_grant", String.valueOf(false));
        }

        params.put("login_scenario", scene);
        String result = HttpClient.getInstance().post(SdkConfig.getFacebookExchangeUrl(), params);
        return parseLoginResult(3, result);
    }

    /**
     * Authorization-code grant. The first argument is sent as code, redirectUrl as redirect_uri,
     * and the reply is parsed with provider code 1.
     */
    public static LoginResult loginWithAuthCode(final String qqAccessToken, final String redirectUrl, final String appId, final String clientKey, final String scene) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "authorization_code");
        params.put("code", qqAccessToken);
        params.put("redirect_uri", redirectUrl);
        params.put("source", PlatformSdk.getSystemVersion().toString());
        params.put("client_id", appId);
        params.put("client_secret", clientKey);
        params.put("login_scenario", scene);
        final String result = HttpClient.getInstance().post(SdkConfig.getTokenExchangeUrl(), params);
        return parseLoginResult(1, result);
    }

    /**
     * Posts to the Google exchange URL and parses the reply with provider code 8. The clientId
     * argument is sent as client_secret and appId as client_id.
     */
    public static LoginResult loginWithGoogle(final String googleAccessToken, final String appId, final String clientId, final boolean createOpenIdCopy, final String scene) {
        final Map<String, String> params = new HashMap<>();
        params.put("google_access_token", googleAccessToken);
        params.put("source", PlatformSdk.getSystemVersion().toString());
        params.put("client_id", appId);
        params.put("client_secret", clientId);
        if (createOpenIdCopy) {
            params.put("create_grant", String.valueOf(false));
        }
        params.put("login_scenario", scene);
        final String result = HttpClient.getInstance().post(SdkConfig.getGoogleExchangeUrl(), params);
        return parseLoginResult(8, result);
    }

    /**
     * Sends only the token, client_id, the optional create_grant and the scene, with no source or
     * client_secret. The reply is parsed with provider code 6.
     */
    public static LoginResult loginWithLine(final String line, final String appId, final boolean createOpenIdCopy, final String scene) throws JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("line_access_token", line);
        params.put("client_id", appId);
        if (createOpenIdCopy) {
            params.put("create_grant", String.valueOf(false));
        }
        params.put("login_scenario", scene);
        String result = HttpClient.getInstance().post(SdkConfig.getLineExchangeUrl(), params);

        return parseLoginResult(6, result);
    }

    /**
     * Unlike most exchanges here, this POST goes through ApiRequest.executeSync instead of
     * HttpClient.post. The body is parsed with provider code 14.
     */
    public static LoginResult loginWithGoogleAuthCode(
            final String authCodeId,
            final String clientId,
            final boolean createOpenIdCopy,
            final String scene) throws JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("google_auth_code", authCodeId);
        params.put("client_id", clientId);
        if (createOpenIdCopy) {
            params.put("create_grant", String.valueOf(false));
        }
        params.put("login_scenario", scene);

        final String result = new ApiRequest(HttpMethod.POST, params)
                .executeSync(SdkConfig.getPgsExchangeUrl());

        return parseLoginResult(14, result);
    }

    /**
     * The token secret travels as token_secret next to the access token. The POST goes through
     * ApiRequest, and the reply is parsed with provider code 11.
     */
    public static LoginResult loginWithTwitter(final String token, final String secret, final String appId, final boolean createOpenIdCopy, final String scene) throws JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("twitter_access_token", token);
        params.put("token_secret", secret);
        params.put("client_id", appId);
        if (createOpenIdCopy) {
            params.put("create_grant", String.valueOf(false));
        }
        params.put("login_scenario", scene);

        final String result = new ApiRequest(HttpMethod.POST, params)
                .executeSync(SdkConfig.getTwitterExchangeUrl());
        return parseLoginResult(11, result);
    }

    /**
     * Posts the VK token with client_id, the optional create_grant and the scene, then parses the
     * reply with provider code 5.
     */
    public static LoginResult loginWithVk(final String vkAccessToken, final String appId, final boolean createOpenIdCopy, final String scene) throws JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("vk_access_token", vkAccessToken);
        params.put("client_id", appId);
        if (createOpenIdCopy) {
            params.put("create_grant", String.valueOf(false));
        }
        params.put("login_scenario", scene);
        final String result = HttpClient.getInstance().post(SdkConfig.getVkExchangeUrl(), params);

        return parseLoginResult(5, result);
    }

    public static void fetchBindPlatformInfoAsync(final String token, @NonNull final ResultCallback<BindPlatformInfoResponse> resultCallback) {
        // Same pattern: the result callback runs on Task.UI_THREAD_EXECUTOR with the background task's
        // getResult().
        Task.callInBackground(() -> fetchBindPlatformInfo(token))
                .continueWith(task -> notifyBindPlatformInfo(resultCallback, task), Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Grant for a uid and password pair. accessToken is sent as uid, platformData as password,
     * appId as client_id, and PlatformSdk's app secret as client_secret. The callback runs on the
     * background thread and is skipped if the request or JSON parsing throws.
     */
    public static void loginWithCredentialsAsync(
            final String accessToken,
            final String platformData,
            @NonNull final LoginCredentials credentials,
            final String appId,
            @NonNull JsonCallback jsonCallback) {
        Task.callInBackground(() -> requestCredentialLogin(accessToken, platformData, credentials, appId, jsonCallback));
    }

    /**
     * Token inspection through fetch with a single token parameter. The reply is parsed into JSON
     * on the caller's thread.
     */
    public static JSONObject verifyToken(String token) throws JSONException {
        final Map<String, String> args = new HashMap<>();
        args.put("token", token);

        String result = HttpClient.getInstance().fetch(SdkConfig.getTokenInspectUrl(), args);
        return new JSONObject(result);
    }

    /**
     * Background half of exchangeSecondaryTokenAsync. A non-JSON reply throws JSONException, which
     * faults the Task before the UI continuation runs.
     */
    private static JSONObject requestSecondaryToken(final String secondaryToken, final String openId) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", secondaryToken);
        params.put("app_id", PlatformSdk.getAppId());
        params.put("secondary_access_token", openId);
        String result = HttpClient.getInstance().send(SdkConfig.getBindPlatformCreateUrl(), null, params);
        return new JSONObject(result);
    }

    /**
     * Returns null because nothing reads the continuation's own value. Its only job is the
     * callback.
     */
    private static Object completeSecondaryToken(final JsonCallback jsonCallback, final Task<JSONObject> jsonObjectTask) throws Exception {
        jsonCallback.onCompleted(jsonObjectTask.getResult());
        return null;
    }

    /**
     * Synchronous GET carrying only the access token. ApiClient maps the body onto
     * BindPlatformInfoResponse, and any exception faults the Task that notifyBindPlatformInfo then
     * reads.
     */
    private static BindPlatformInfoResponse fetchBindPlatformInfo(final String token) throws Exception {
        final Map<String, String> params = new HashMap<>();
        params.put("access_token", token);

        return ApiClient.request(HttpMethod.GET, SdkConfig.getBindPlatformInfoUrl(), params, BindPlatformInfoResponse.class);
    }

    /**
     * Runs on the UI executor and returns null because the continuation's value is unused.
     */
    private static Object notifyBindPlatformInfo(final ResultCallback<BindPlatformInfoResponse> resultCallback, final Task<BindPlatformInfoResponse> response) throws Exception {
        resultCallback.onPluginResult(response.getResult());
        return null;
    }

    private static Object requestCredentialLogin(
            final String accessToken,
            final String platformData,
            final LoginCredentials credentials,
            final String clientKey,
            final JsonCallback jsonCallback) throws Exception {
        final Map<String, String> params = new HashMap<>();
        params.put("uid", accessToken);
        params.put("password", platformData);
        params.put("response_type", credentials.getResponseType());
        // client_type is the fixed text "2", the same value loginWithPasswordAsync sends.
        params.put("client_type", String.valueOf(2));
        params.put("client_id", clientKey); //client id

        final String clientSecret = PlatformSdk.getAppSecret();
        params.put("client_secret", clientSecret);

        // The last argument is an empty scene, while the password login passes its loginScenario
        // in the same position. Both calls pass true for the boolean flag.
        String result = HttpClient.getInstance().sendWithOptions(SdkConfig.getGuestTokenGrantUrl(), null, params, true, "");
        JSONObject jsonObject = new JSONObject(result);

        // Called only after the reply parsed as JSON. A parse failure throws out of the task
        // instead.
        jsonCallback.onCompleted(jsonObject);
        return null;
    }

    /**
     * Rejects both an error response and a response with an empty token list. A Task from
     * fetchRecallToken that completes normally therefore holds at least one token.
     */
    private static RecallTokenResponse recallTokenAsync(final String accessToken) throws Exception {
        RecallTokenResponse recallTokenRes = TokenApi.recallToken(accessToken);
        if (recallTokenRes.hasError()) {
            throw new IllegalStateException(recallTokenRes.getError());
        }

        if (recallTokenRes.getTokens().isEmpty()) {
            throw new IllegalStateException("No token found");
        }

        return recallTokenRes;
    }

    private static Object loginWithPasswordAsync(final LoginParams loginParams, final StringCallback stringCallback) throws Exception {
        Map<String, String> params = new HashMap<>();
        // The map holds password, client_type, app_id and source only. The scene is not a form
        // field but goes into sendWithOptions as its last argument.
        params.put("password", loginParams.password);
        params.put("client_type", String.valueOf(2));
        params.put("app_id", loginParams.appId);
        // source is stringified with String.valueOf, so a source of 5 is sent as "5".
        params.put("source", String.valueOf(loginParams.source));

        final String scene = loginParams.loginScenario;
        String result = HttpClient.getInstance().sendWithOptions(SdkConfig.getLoginUrl(), null, params, true, scene);
        // The raw body goes to the callback unparsed, so the caller decides how to read success or
        // error.
        stringCallback.onResult(result);
        return null;
    }
}
