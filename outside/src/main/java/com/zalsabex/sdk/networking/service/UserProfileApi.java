/*
 * Fetches the current user's profile with the session access token through HttpClient.fetch on the
 * calling thread and returns it as parsed JSON.
 */
package com.zalsabex.sdk.networking.service;

import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.SdkSession;
import com.zalsabex.sdk.ServerUrls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserProfileApi {
  /**
   * Private constructor, so the class offers static calls only.
   */
  private UserProfileApi() {
  }

  public static JSONObject getUserProfile() throws JSONException {
    Map<String, String> params = new HashMap<String, String>();
    params.put("access_token", SdkSession.getInstance().getCredentials().getAccessToken());
    String result =
        HttpClient.getInstance().fetch(ServerUrls.getUserProfileUrl(), params, true);
    return new JSONObject(result);
  }
}
