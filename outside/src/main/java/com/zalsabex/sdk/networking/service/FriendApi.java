/*
 * Reads friend data for the current session, taking the access token from SdkSession at call time.
 * Both group calls send show_uid=1 and return a GetFriendGroupsResponse through NetworkClient. The
 * platform-info call instead fetches raw JSON for a list of friend ids.
 */
package com.zalsabex.sdk.networking.service;

import android.text.TextUtils;

import com.zalsabex.sdk.networking.HttpRequest;
import com.zalsabex.sdk.networking.NetworkClient;
import com.zalsabex.sdk.networking.model.GetFriendGroupsResponse;
import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.SdkSession;
import com.zalsabex.sdk.ServerUrls;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import errors.AuthException;

/**
 * Network calls for friend groups and friend platform info
 */
public class FriendApi {

  public static GetFriendGroupsResponse getFriendGroups() throws AuthException {
    Map<String, String> params = new HashMap<>();
    params.put("access_token", SdkSession.getInstance().getCredentials().getAccessToken());
    params.put("show_uid", "1");
    return (GetFriendGroupsResponse) NetworkClient.request(
      HttpRequest.Method2.GET,
      ServerUrls.getFriendGroupsUrl(),
        params,
        GetFriendGroupsResponse.class
    );
  }

  /**
   * Differs from getFriendGroups only in the URL it requests.
   */
  public static GetFriendGroupsResponse getFriendGroupsWithUid() throws AuthException {
    Map<String, String> params = new HashMap<>();
    params.put("access_token", SdkSession.getInstance().getCredentials().getAccessToken());
    params.put("show_uid", "1");
    return (GetFriendGroupsResponse) NetworkClient.request(
        HttpRequest.Method2.GET,
        ServerUrls.getFriendGroupsWithUidUrl(),
        params,
        GetFriendGroupsResponse.class
    );
  }

  public static JSONObject getFriendsPlatformInfo(List<String> friends) throws JSONException {
    Map<String, String> params = new HashMap<String, String>();
    params.put("access_token", SdkSession.getInstance().getCredentials().getAccessToken());
    // Ids are comma-joined, so ["11","22"] becomes "11,22", and an empty list sends an empty
    // string.
    String friendIds = TextUtils.join(",", friends);
    params.put("friends", friendIds);
    // The platform is sent as the numeric value of the session platform.
    params.put("platform", String.valueOf(SdkSession.getInstance().getPlatform().getValue()));
    String result = HttpClient.getInstance()
        .fetch(
            ServerUrls.getFriendsPlatformInfoUrl(),
            params,
            true
        );

    return new JSONObject(result);
  }
}
