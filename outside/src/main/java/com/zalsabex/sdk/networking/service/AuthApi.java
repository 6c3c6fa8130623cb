/*
 * Wraps the account server's auth endpoints: token refresh, validation and revocation, password,
 * UID and third-party logins, token binding and exchange, and token store save and recall. Calls
 * come in three shapes: blocking methods that return parsed JSON or a LoginHandler.Result, bolts
 * Tasks that fault on a bad response, and background work that reports through a callback. Every
 * third-party login builds a string map and goes through postAndParseLogin and then
 * parseLoginResult. Together they turn the reply into either Credentials tagged with a plugin id
 * or an error code.
 */
package com.zalsabex.sdk.networking.service;

import account.Credentials;
import account.LoginInfo;
import auth.ResponseType;

import android.text.TextUtils;

import com.zalsabex.sdk.GameSdk;
import com.zalsabex.sdk.LoginHandler;
import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.networking.HttpRequest;
import com.zalsabex.sdk.networking.NetworkClient;
import com.zalsabex.sdk.networking.model.BindPlatformInfoResponse;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.zalsabex.sdk.networking.ErrorCodeMapper;
import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.SdkSession;
import com.zalsabex.sdk.ServerUrls;
import com.ixtefen.pay.android.ErrorCode2;
import bolts.Task;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network calls to Auth flow
 */
public class AuthApi {
  /**
   * Runs on the calling thread. It posts the refresh token with grant_type refresh_token and
   * parses the whole reply as JSON, so a non-JSON body reaches the caller as JSONException.
   */
  public static JSONObject refreshToken(String refreshToken) throws JSONException {
    Map<String, String> params = new HashMap<String, String>();
    params.put("refresh_token", refreshToken);
    params.put("grant_type", "refresh_token");
    String result =
        HttpClient.getInstance().post(ServerUrls.getRefreshTokenUrl(), params);
    return new JSONObject(result);
  }

  /**
   * Sends a password login as a JSON body on a background thread. The raw server string goes to
   * the callback on that same thread, not the UI thread. client_type is fixed at 2, the app id is
   * read from the app context, and loginInfo supplies only the password. If the request throws,
   * the task faults and the callback is not reached.
   */
  public static void loginWithPassword(LoginInfo loginInfo,
      final HttpRequest.ResultCallback callback) {
    Task.callInBackground(() -> {
      Map<String, Object> params = new HashMap<>();
      params.put("password", loginInfo.password);
      params.put("client_type", 2);
      params.put("app_id", AccountUtils.getAppId(GameSdk.getAppContext()));
      params.put("source", GameSdk.getSource());
      String serverResult =
          HttpClient.getInstance().request(ServerUrls.getPasswordLoginUrl(),
              null,
              params,
              true, GameSdk.getAppKey(),
              null, true, HttpClient.ContentType.JSON
          );

      callback.onResult(serverResult);
      return null;
    });
  }

  /**
   * Returns a Task that resolves to the SaveTokenResponse from TokenStoreApi.save. An error or
   * failed response becomes an IllegalStateException carrying the server message, so callers see a
   * faulted task rather than a value to inspect.
   */
  public static Task saveToken(final String secondaryToken, final String loginPlatform) {
    return Task.callInBackground(() -> {
      SaveTokenResponse saveTokenResponse = TokenStoreApi.save(secondaryToken, loginPlatform);
      if (saveTokenResponse.hasError() || saveTokenResponse.isFailed()) {
          throw new IllegalStateException(saveTokenResponse.getErrorMessage());
      }
      return saveTokenResponse;
    });
  }

  /**
   * Posts the access and secondary tokens with the app id, then delivers the parsed JSON on the UI
   * thread. If the background step throws (request or JSON parse), the continuation still runs
   * with a null getResult, so the callback must accept null.
   */
  public static void bindSecondaryToken(final String accessToken,
      final String secondaryToken,
      final HttpRequest.CompletionCallback callback) {
    Task.callInBackground(() -> {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("access_token", accessToken);
      params.put("app_id", GameSdk.getAppId());
      params.put("secondary_access_token", secondaryToken);
      String ret =
          HttpClient.getInstance().postWithHeaders(ServerUrls.getBindSecondaryTokenUrl(),
              null, params);
      return new JSONObject(ret);
    }).continueWith(task -> {
        callback.onCompleted((JSONObject) task.getResult());
      return null;
    }, Task.UI_THREAD_EXECUTOR);
  }

  /**
   * Sends the same kind of token pair through postSigned with an empty final argument. The
   * callback runs on the background thread, and a JSON parse failure faults the task without
   * calling it.
   */
  public static void exchangeGuestToken(final String accessToken,
      final String guestToken,
      final HttpRequest.CompletionCallback callback) {
    Task.callInBackground(() -> {
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("access_token", accessToken);
      params.put("guest_access_token", guestToken);
      String ret =
          HttpClient.getInstance().postSigned(ServerUrls.getExchangeGuestTokenUrl(),
              null, params, true, "");

      callback.onCompleted(new JSONObject(ret));
      return null;
    });
  }

  /**
   * Shared tail of every third-party login: a blocking form post, then parseLoginResult.
   * targetPluginId is passed through only to tag the resulting Credentials.
   */
  private static LoginHandler.Result postAndParseLogin(String url, HashMap<String, String> params, int targetPluginId) {
    String response = HttpClient.getInstance().post(url, params);
    return parseLoginResult(targetPluginId, response);
  }

  /**
   * Sends the Facebook token with the redirect URI, client credentials and source. currentOpenId
   * goes under login_scenario, and 3 is passed as the plugin id.
   */
  public static LoginHandler.Result loginWithFacebook(String accessToken,
      String redirectUri,
      String appId,
      String appSecret,
      boolean isPreviouslyBound,
      String currentOpenId) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("facebook_access_token", accessToken);
    params.put("redirect_uri", redirectUri);
    params.put("source", GameSdk.getSource().toString());
    params.put("client_id", appId);
    params.put("client_secret", appSecret);
    // create_grant=false is added only for an already bound account; otherwise the key is left out
    // entirely.
    if (isPreviouslyBound) {
      params.put("create_grant", "false");
    }
    params.put("login_scenario", currentOpenId);
    return postAndParseLogin(ServerUrls.getFacebookLoginUrl(), params, 3);
  }

  /**
   * Convenience overload that fixes the plugin id at 1.
   */
  public static LoginHandler.Result loginWithAuthCode(String oAuthCode,
      String redirectUri,
      String appId,
      String appSecret,
      String currentOpenId) {
    return loginWithAuthCodeAndType(oAuthCode, redirectUri, appId, appSecret, currentOpenId, 1);
  }

  /**
   * Performs an authorization_code grant. type is used only to tag the parsed Credentials, so
   * callers can reuse this endpoint with any plugin id.
   */
  public static LoginHandler.Result loginWithAuthCodeAndType(String oAuthCode,
      String redirectUri,
      String appId,
      String appSecret,
      String currentOpenId,
      int type) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("grant_type", "authorization_code");
    params.put("code", oAuthCode);
    params.put("redirect_uri", redirectUri);
    params.put("source", GameSdk.getSource().toString());
    params.put("client_id", appId);
    params.put("client_secret", appSecret);
    params.put("login_scenario", currentOpenId);
    return postAndParseLogin(ServerUrls.getAuthCodeLoginUrl(), params, type);
  }

  /**
   * Sends the Google access token, tagged with plugin id 8, under the same create_grant rule as
   * the other logins.
   */
  public static LoginHandler.Result loginWithGoogle(String accessToken,
      String appId,
      String appSecret,
      boolean isPreviouslyBound,
      String currentOpenId) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("google_access_token", accessToken);
    params.put("source", GameSdk.getSource().toString());
    params.put("client_id", appId);
    params.put("client_secret", appSecret);
    if (isPreviouslyBound) {
      params.put("create_grant", "false");
    }
    params.put("login_scenario", currentOpenId);
    return postAndParseLogin(ServerUrls.getGoogleLoginUrl(), params, 8);
  }

  /**
   * Sends no source or client secret but pins version v2.1; results are tagged 6.
   */
  public static LoginHandler.Result loginWithLine(String accessInfo,
      String clientId,
      boolean isPreviouslyBound,
      String currentOpenId) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("line_access_token", accessInfo);
    params.put("client_id", clientId);
    if (isPreviouslyBound) {
      params.put("create_grant", "false");
    }
    params.put("version", "v2.1");
    params.put("login_scenario", currentOpenId);
    return postAndParseLogin(ServerUrls.getLineLoginUrl(), params, 6);
  }

  /**
   * Exchanges a Google auth code instead of an access token; results are tagged 14, with no source
   * or secret sent.
   */
  public static LoginHandler.Result loginWithGoogleAuthCode(String accessInfo,
      String clientId,
      boolean isPreviouslyBound,
      String currentOpenId) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("google_auth_code", accessInfo);
    params.put("client_id", clientId);
    if (isPreviouslyBound) {
      params.put("create_grant", "false");
    }
    params.put("login_scenario", currentOpenId);
    return postAndParseLogin(ServerUrls.getGoogleAuthCodeLoginUrl(), params, 14);
  }

  /**
   * Sends the token secret alongside the token; results are tagged 11.
   */
  public static LoginHandler.Result loginWithTwitter(String accessInfo,
      String tokenSecret,
      String clientId,
      boolean isPreviouslyBound,
      String currentOpenId) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("twitter_access_token", accessInfo);
    params.put("token_secret", tokenSecret);
    params.put("client_id", clientId);
    if (isPreviouslyBound) {
      params.put("create_grant", "false");
    }
    params.put("login_scenario", currentOpenId);
    return postAndParseLogin(ServerUrls.getTwitterLoginUrl(), params, 11);
  }

  /**
   * Sends only the token, client id and login_scenario; results are tagged 5.
   */
  public static LoginHandler.Result loginWithVk(String accessInfo,
      String clientId,
      boolean isPreviouslyBound,
      String currentOpenId) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("vk_access_token", accessInfo);
    params.put("client_id", clientId);
    if (isPreviouslyBound) {
      params.put("create_grant", "false");
    }
    params.put("login_scenario", currentOpenId);
    return postAndParseLogin(ServerUrls.getVkLoginUrl(), params, 5);
  }

  /**
   * GETs bind-platform info in the background, sending currentOpenId under the access_token key,
   * and calls back on the UI thread. If the request fails, the callback receives null.
   */
  public static void fetchBindPlatformInfo(String currentOpenId,
      final GameSdk.PluginResultCallback callback) {
    Task.callInBackground(() -> {
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("access_token", currentOpenId);
      return (BindPlatformInfoResponse) NetworkClient.request(HttpRequest.Method2.GET,
          ServerUrls.getBindPlatformInfoUrl(),
          params,
          BindPlatformInfoResponse.class
      );
    }).continueWith(task -> {
      callback.onPluginResult(
          (BindPlatformInfoResponse) task.getResult()
      );
      return null;
    }, Task.UI_THREAD_EXECUTOR);
  }

  /**
   * Sends the UID login as a JSON body, with the session app key as client_secret. uid is parsed
   * to BigInteger and selectedAppId to int, so non-numeric input throws inside the task, which
   * then faults without calling the callback.
   */
  public static void loginWithUid(String loginUid,
      String loginPwd,
      final ResponseType targetLoginPlatform,
      String selectedAppId,
      final HttpRequest.CompletionCallback callback) {
    Task.callInBackground(() -> {
      HashMap<String, Object> params = new HashMap<>();
      params.put("uid", new BigInteger(loginUid));
      params.put("password", loginPwd);
      params.put("response_type", targetLoginPlatform.getValue());
      params.put("client_type", 2);
      params.put("client_id", Integer.parseInt(selectedAppId));
      params.put("client_secret", SdkSession
          .getInstance()
          .getAppKey());
      String ret =
          HttpClient.getInstance().request(ServerUrls.getUidLoginUrl(), null,
              params, true,
              "", null, true,
              HttpClient.ContentType.JSON
          );
      callback.onCompleted(new JSONObject(ret));
      return null;
    });
  }

  /**
   * Blocking GET that sends the token as a parameter and returns the parsed reply. The
   * double-brace map is an anonymous HashMap subclass.
   */
  public static JSONObject validateToken(
      final String token
  ) throws JSONException {
    Map<String, String> params = new HashMap<String, String>() {{
      put("token", token);
    }};
    String response = HttpClient.getInstance().get(ServerUrls.getValidateTokenUrl(), params);
    return new JSONObject(response);
  }

  /**
   * Blocking GET that sends both tokens; the reply body is discarded.
   */
  public static void revokeTokens(final String accessToken, final String refreshToken) {
    Map<String, String> params = new HashMap<String, String>() {{
      put("access_token", accessToken);
      put("refresh_token", refreshToken);
    }};
    HttpClient.getInstance().get(ServerUrls.getRevokeTokenUrl(), params);
  }

  /**
   * Maps a raw login reply to a Result in a fixed order. Unparseable text gives
   * NETWORK_RESPONSE_PARSE_FAIL, and a non-empty error field gives its mapped code. An open_id
   * field gives success via Credentials.fromJson; anything else, or a fromJson failure, gives
   * PARSE_FAIL again. Example: {"error":"x","open_id":"1"} returns the error, because the error
   * check comes first.
   */
  private static LoginHandler.Result parseLoginResult(int targetPlatformId,
      String serverResult) {
    JSONObject ret = null;
    try {
      ret = new JSONObject(serverResult);
    } catch (JSONException e) {
      // we do not return yet, check later
    }
    // Reached when the body was not valid JSON, since the catch above leaves ret null.
    if (ret == null) {
      return LoginHandler.Result.error(
          ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL
              .getCode());
    }

    // optString with an empty default lets a missing error field and an empty one both fall
    // through to the open_id check.
    String errorMsg = ret.optString("error", "");
    if (!TextUtils.isEmpty(errorMsg)) {
      // Server error strings are mapped to codes through ErrorCodeMapper.fromErrorString.
      return LoginHandler.Result.error(
          ErrorCodeMapper.fromErrorString(errorMsg).getCode());
    }

    if (ret.has("open_id")) {
      try {
        return LoginHandler.Result.success(Credentials
            .fromJson(targetPlatformId, ret));
      } catch (JSONException e) {
        return LoginHandler.Result.error(
            ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL
                .getCode());
      }
    }
    return LoginHandler.Result.error(
        ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL
            .getCode());
  }

  /**
   * Returns a Task resolving to the recalled tokens. A server error or an empty token list faults
   * it with IllegalStateException, so a successful result holds at least one token.
   */
  public static Task recallToken(final String token) {
    return Task.callInBackground(() -> {
      RecallTokenResponse response = TokenStoreApi.recall(token);
        if (response.hasError()) {
            throw new IllegalStateException(response.getErrorMessage());
        }
        if (response.getTokens().isEmpty()) {
            throw new IllegalStateException("No token found");
        }
        return response;
    });
  }
}
