/*
 * Fetches the current user's profile as JSON: the active session's access token and the app id go
 * to the user-info URL through HttpClient.request, and the reply text is parsed into a JSONObject,
 * throwing JSONException if it is not one.
 */
package com.zalsabex.sdk.networking.service;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountInfoService {

  private AccountInfoService() {
  }

  public static JSONObject getUserInfo() throws JSONException {
    Map<String, String> params = new HashMap<>();
    params.put("access_token", Session.getActiveSession().getAccessToken().getToken());
    params.put("app_id", SdkFacade.getAppId());

    String requestString = HttpClient.getInstance().request(
      SdkConfig.userInfoUrl(),
      params,
      true
    );

    return new JSONObject(requestString);
  }

}
