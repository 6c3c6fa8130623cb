/*
 * Wraps the login and token endpoints. Each third-party login method builds a form map with the
 * provider token, client id and login scenario, posts it through parseAuthResponse, and turns the
 * body into a LoginResult with parseLoginResult, using a fixed auth type per method that is handed
 * on to AccessToken2.parse. Token storage and recall delegate to TokenService and report server
 * errors as faulted Tasks, while linking, bind-info and the password logins report through
 * callbacks. The methods that read the active session need one to be present when their work runs.
 */
package com.zalsabex.sdk.networking.service;

import errors.AuthException;

import android.text.TextUtils;

import bolts.Task;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.LoginContext.LoginResult;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.networking.ErrorCodeMapper;
import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.networking.NetworkRequest;
import com.zalsabex.sdk.networking.RequestHelper;
import com.zalsabex.sdk.networking.model.BindPlatformInfoResponse;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.ixtefen.pay.android.ErrorCode2;

import credentials.CredentialPayload;

import oauth.AuthParams;

import token.AccessToken2;
import token.AccountCredentials;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login and token endpoints. Methods that return Task or take a callback run off the caller's
 * thread; the rest block.
 */
public class LoginTokenService {

  /**
   * Runs TokenService.storeToken in the background; a reply flagged by either hasError or
   * hasFailed faults the returned task with an IllegalStateException carrying the server's error
   * text, otherwise the task completes with the reply.
   */
  public static Task<SaveTokenResponse> saveToken(final String accessToken, final String recallId) {
    return Task.callInBackground(() -> {
      SaveTokenResponse resp = TokenService.storeToken(accessToken, recallId);
      if (resp.hasError() || resp.hasFailed()) {
        throw new IllegalStateException(resp.getError());
      }
      return resp;
    });
  }

  /**
   * Sends both tokens and the app id as JSON to the platform-create URL in the background, then
   * gives the parsed body to the callback on the UI thread. continueWith runs whether or not the
   * background step failed, so the callback is invoked in both cases with task.getResult() as its
   * argument.
   */
  public static void linkSecondaryToken(final String accessToken, final String secondaryAccessToken, final NetworkRequest.JsonCallback callback) {

    Task.callInBackground(
      () -> {
        HashMap<String, Object> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("app_id", SdkFacade.getAppId());
        params.put("secondary_access_token", secondaryAccessToken);
        String body = HttpClient.getInstance().postJson(
          SdkConfig.platformCreateUrl(),
          null, params
        );
        return new JSONObject(body);
      }
    ).continueWith(
      task -> {
        callback.onCompleted(task.getResult());
        return null;
      },
      Task.UI_THREAD_EXECUTOR
    );
  }

  /**
   * Shared tail of the form-based logins: posts the map to the given URL and leaves the body to
   * parseLoginResult, which maps a reply that is not JSON to a failure result instead of throwing.
   */
  private static LoginResult parseAuthResponse(String url, HashMap hashMap, int authType) {
    String body = HttpClient.getInstance().postForm(url, hashMap);
    return parseLoginResult(authType, body);
  }

  /**
   * create_grant is sent as "false" only when skipCreateGrant is true; otherwise the key is left
   * out. The reply is read with auth type 3.
   */
  public static LoginResult loginWithFacebook(String accessToken, String redirectUri, String clientId, String clientSecret, boolean skipCreateGrant, String loginScenario) {
    HashMap hashMap = new HashMap();
    hashMap.put("facebook_access_token", accessToken);
    hashMap.put("redirect_uri", redirectUri);
    hashMap.put("source", SdkFacade.getAppVersionCode().toString());
    hashMap.put("client_id", clientId);
    hashMap.put("client_secret", clientSecret);
    if (skipCreateGrant) {
      hashMap.put("create_grant", "false");
    }
    hashMap.put("login_scenario", loginScenario);
    return parseAuthResponse(SdkConfig.facebookExchangeUrl(), hashMap, 3);
  }

  /**
   * Delegates with auth type 1; exchangeAuthCode lets callers choose another type for the same
   * authorization_code grant.
   */
  public static LoginResult loginWithAuthCode(String authCode, String redirectUri, String clientId, String clientSecret, String loginScenario) {
    return exchangeAuthCode(authCode, redirectUri, clientId, clientSecret, loginScenario, 1);
  }

  /**
   * OAuth authorization-code grant posted to the exchange URL; authType is only used when
   * parseLoginResult builds the token from a successful reply.
   */
  public static LoginResult exchangeAuthCode(String authCode, String redirectUri, String clientId, String clientSecret, String loginScenario, int authType) {
    HashMap hashMap = new HashMap();
    hashMap.put("grant_type", "authorization_code");
    hashMap.put("code", authCode);
    hashMap.put("redirect_uri", redirectUri);
    hashMap.put("source", SdkFacade.getAppVersionCode().toString());
    hashMap.put("client_id", clientId);
    hashMap.put("client_secret", clientSecret);
    hashMap.put("login_scenario", loginScenario);
    return parseAuthResponse(SdkConfig.exchangeUrl(), hashMap, authType);
  }

  /**
   * Same shape as loginWithFacebook but without redirect_uri, sent to the Google exchange URL and
   * read with auth type 8.
   */
  public static LoginResult loginWithGoogle(String accessToken, String clientId, String clientSecret, boolean skipCreateGrant, String loginScenario) {
    HashMap hashMap = new HashMap();
    hashMap.put("google_access_token", accessToken);
    hashMap.put("source", SdkFacade.getAppVersionCode().toString());
    hashMap.put("client_id", clientId);
    hashMap.put("client_secret", clientSecret);
    if (skipCreateGrant) {
      hashMap.put("create_grant", "false");
    }
    hashMap.put("login_scenario", loginScenario);
    return parseAuthResponse(SdkConfig.googleExchangeUrl(), hashMap, 8);
  }

  /**
   * Sends no client secret or source, but pins version to "v2.1"; read with auth type 6.
   */
  public static LoginResult loginWithLine(String accessToken, String clientId, boolean skipCreateGrant, String loginScenario) {
    HashMap hashMap = new HashMap();
    hashMap.put("line_access_token", accessToken);
    hashMap.put("client_id", clientId);
    if (skipCreateGrant) {
      hashMap.put("create_grant", "false");
    }
    hashMap.put("version", "v2.1");
    hashMap.put("login_scenario", loginScenario);
    return parseAuthResponse(SdkConfig.lineExchangeUrl(), hashMap, 6);
  }

  /**
   * Sends a Google auth code rather than a token, to a different exchange URL, and reads the reply
   * with auth type 14.
   */
  public static LoginResult loginWithGoogleAuthCode(String authCode, String clientId, boolean skipCreateGrant, String loginScenario) {
    HashMap hashMap = new HashMap();
    hashMap.put("google_auth_code", authCode);
    hashMap.put("client_id", clientId);
    if (skipCreateGrant) {
      hashMap.put("create_grant", "false");
    }
    hashMap.put("login_scenario", loginScenario);
    return parseAuthResponse(SdkConfig.pgsExchangeUrl(), hashMap, 14);
  }

  /**
   * Sends both the token and its secret; read with auth type 11.
   */
  public static LoginResult loginWithTwitter(String accessToken, String tokenSecret, String clientId, boolean skipCreateGrant, String loginScenario) {
    HashMap hashMap = new HashMap();
    hashMap.put("twitter_access_token", accessToken);
    hashMap.put("token_secret", tokenSecret);
    hashMap.put("client_id", clientId);
    if (skipCreateGrant) {
      hashMap.put("create_grant", "false");
    }
    hashMap.put("login_scenario", loginScenario);
    return parseAuthResponse(SdkConfig.twitterExchangeUrl(), hashMap, 11);
  }

  /**
   * openId, the access token and loginScenario go into the payload, which is sent as JSON with the
   * app key. The body is parsed by TokenResultParser with auth type 5.
   */
  public static LoginResult loginWithCredentials(String openId, String accessToken, boolean skipCreateGrant, String loginScenario) {
    String body = HttpClient.getInstance().sendRequest(
      SdkConfig.vkExchangeUrl(),
      null,
      CredentialPayload.build(openId, accessToken, loginScenario),
      true,
      SdkFacade.getAppKey(),
      null,
      false,
      HttpClient.ResponseFormat.JSON
    );
    return TokenResultParser.parseTokenResult(5, body);
  }


  /**
   * Fetches bind-platform info with a GET in the background and passes the typed response to the
   * callback on the UI thread; as with linkSecondaryToken, the callback also runs after a failed
   * request, with task.getResult() as its argument.
   */
  public static void fetchBindPlatformInfo(final String accessToken, final SdkFacade.PluginCallback<BindPlatformInfoResponse> callback) {
    Task.callInBackground(
      () -> {
        Map<String, Object> params = new HashMap<>();
        params.put("access_token", accessToken);
        params.put("app_id", SdkFacade.getAppId());
        return (BindPlatformInfoResponse) RequestHelper.request(
          NetworkRequest.HttpMethod.GET,
          SdkConfig.platformInfoUrl(),
          params,
          BindPlatformInfoResponse.class
        );
      }
    ).continueWith(task -> {
      callback.onPluginResult(task.getResult());
      return null;
    }, Task.UI_THREAD_EXECUTOR);
  }

  /**
   * Unlike linkSecondaryToken and fetchBindPlatformInfo, this calls the callback on the background
   * thread, right after the request. uid is sent as a BigInteger and clientId as an int, so a
   * value that is not a decimal number throws inside the task before the callback is reached; the
   * client secret comes from the active session.
   */
  public static void loginWithUidPassword(final String uid, final String password, final AuthParams params, final String clientId, final NetworkRequest.JsonCallback callback) {
    Task.callInBackground(
      () -> {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("uid", new BigInteger(uid));
        payload.put("password", password);
        payload.put("response_type", params.responseType());
        payload.put("client_type", 2);
        payload.put("client_id", Integer.parseInt(clientId));
        payload.put("client_secret", Session.getActiveSession().getClientSecret());
        String body = HttpClient.getInstance().sendRequest(
          SdkConfig.guestTokenUrl(),
          null,
          payload,
          true,
          "",
          null,
          true,
          HttpClient.ResponseFormat.JSON
        );
        callback.onCompleted(new JSONObject(body));
        return null;
      }
    );
  }

  /**
   * Sends the token and app id as a GET form to the inspect URL and returns the reply as JSON,
   * throwing JSONException when the body is not a JSON object.
   */
  public static JSONObject verifyToken(String token) throws JSONException {
    HashMap hashMap = new HashMap();
    hashMap.put("token", token);
    hashMap.put("app_id", SdkFacade.getAppId());
    String getForm = HttpClient.getInstance().getForm(SdkConfig.tokenInspectUrl(), hashMap);
    return new JSONObject(getForm);
  }

  /**
   * The response of the logout GET is not read, so this method returns no outcome to the caller.
   */
  public static void revokeTokens(String accessToken, String refreshToken) {
    Map<String, String> params = new HashMap<>();
    params.put("access_token", accessToken);
    params.put("refresh_token", refreshToken);
    params.put("app_id", SdkFacade.getAppId());
    HttpClient.getInstance().getForm(
      SdkConfig.logoutUrl(),
      params
    );
  }

  /**
   * Maps a login reply to a LoginResult without throwing. A body that is not JSON, or JSON with
   * neither a non-empty "error" nor an "open_id", fails with NETWORK_RESPONSE_PARSE_FAIL; for
   * example {} ends in the last branch. A non-empty error string is mapped through ErrorCodeMapper
   * and takes precedence over open_id when both are present.
   */
  private static LoginResult parseLoginResult(int authType, String responseBody) {
    JSONObject json;
    LoginResult result;
    try {
      json = new JSONObject(responseBody);
    } catch (JSONException e) {
      json = null;
    }
    ErrorCode2 errorCode = null;
    if (json == null) {
      return LoginResult.failure(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getCode());
    }
    String error = json.optString("error","");
    if (!TextUtils.isEmpty(error)) {
      errorCode = ErrorCodeMapper.fromErrorString(error);
      result = LoginResult.failure(errorCode.getCode());
    } else if (json.has("open_id")) {
      try {
        // A JSONException from AccessToken2.parse on a reply that has open_id is turned into the
        // same parse failure.
        result = LoginResult.success(AccessToken2.parse(authType, json));
      } catch (JSONException e) {
        result = LoginResult.failure(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getCode());
      }
    } else {
      result = LoginResult.failure(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL.getCode());
    }
    return result;
  }

  /**
   * Fetches the recall tokens in the background. An error string that ErrorCodeMapper recognises
   * faults the task with an AuthException carrying that code, while one it maps to UNKNOWN_ERROR
   * faults it with an IllegalStateException; an error-free reply with no tokens also faults, so a
   * task that completes always holds at least one token.
   */
  public static Task<RecallTokenResponse> recallToken(final String recallId) {
    return Task.callInBackground(() -> {
      RecallTokenResponse resp = TokenService.fetchRecallToken(recallId);
      if (resp.hasError()) {
        ErrorCode2 errorCode = ErrorCodeMapper.fromErrorString(resp.getError());
        if (errorCode != ErrorCode2.UNKNOWN_ERROR) {
          throw new AuthException(errorCode, resp.getError());
        }
        throw new IllegalStateException(resp.getError());
      }
      if (resp.getTokens().isEmpty()) {
        throw new IllegalStateException("No token found");
      }
      return resp;
    });
  }

  /**
   * Refresh-token grant posted as a form with only the refresh token and grant type; the reply is
   * returned as JSON, or JSONException is thrown when it is not a JSON object.
   */
  public static JSONObject refreshAccessToken(String refreshToken) throws JSONException {
    HashMap<String, String> params = new HashMap<>();
    params.put("refresh_token", refreshToken);
    params.put("grant_type", "refresh_token");

    String body = HttpClient.getInstance().postForm(
      SdkConfig.refreshTokenUrl(),
      params
    );

    return new JSONObject(body);
  }

  /**
   * Sends the password, client_type 2, the app id resolved from the app context and the version
   * code as JSON to the guest-register URL in the background, then hands the raw reply string to
   * the callback on that background thread. Only credentials.password is read from the
   * credentials.
   */
  public static void loginWithAccountPassword(final AccountCredentials credentials, final NetworkRequest.StringCallback callback) {
    Task.callInBackground(
      () -> {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put("password", credentials.password);
        payload.put("client_type", 2);
        payload.put("app_id", AccountUtils.resolveAppId(SdkFacade.getAppContext()));
        payload.put("source", SdkFacade.getAppVersionCode());
        String result = HttpClient.getInstance().sendRequest(
          SdkConfig.guestRegisterUrl(),
          null,
          payload,
          true,
          SdkFacade.getAppKey(),
          null,
          true,
          HttpClient.ResponseFormat.JSON
        );
        callback.onResult(result);
        return null;
      }
    );
  }


}
