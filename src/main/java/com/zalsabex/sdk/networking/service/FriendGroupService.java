/*
 * Reads a user's friends with the active session's access token. The two group lookups send a GET
 * through RequestHelper with show_uid set to "1" and get back a GetFriendGroupsResponse; they
 * differ only in URL and in whether app_id is sent. queryFriendsByIds instead goes through
 * HttpClient.request with a list of ids and the session's platform, and returns the raw reply as
 * JSON. Each method dereferences Session.getActiveSession() and its token, so a session holding a
 * token must be active before any of them is called.
 */
package com.zalsabex.sdk.networking.service;

import errors.AuthException;

import android.text.TextUtils;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.networking.NetworkRequest;
import com.zalsabex.sdk.networking.RequestHelper;
import com.zalsabex.sdk.networking.model.GetFriendGroupsResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendGroupService {
    public static GetFriendGroupsResponse getFriendGroups() throws AuthException {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", Session.getActiveSession().getAccessToken().getToken());
        params.put("show_uid", "1");
        params.put("app_id", SdkFacade.getAppId());

        // The cast relies on RequestHelper.request returning an instance of the class passed as
        // its last argument.
        return (GetFriendGroupsResponse)RequestHelper.request(NetworkRequest.HttpMethod.GET,SdkConfig.inAppFriendsUrl(),
                params,
                GetFriendGroupsResponse.class);
    }

    /**
     * Same request as getFriendGroups, but against the friends-list URL and without app_id.
     */
    public static GetFriendGroupsResponse getFriendGroupsBasic() throws AuthException {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", Session.getActiveSession().getAccessToken().getToken());
        params.put("show_uid", "1");

        return (GetFriendGroupsResponse) RequestHelper.request(NetworkRequest.HttpMethod.GET, SdkConfig.friendsListUrl(),
                params,
                GetFriendGroupsResponse.class);
    }

    public static JSONObject queryFriendsByIds(List<String> memberIds) throws JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", Session.getActiveSession().getAccessToken().getToken());
        // Ids are joined with commas, so ["12", "34"] is sent as "12,34"; an empty list sends an
        // empty string.
        params.put("friends", TextUtils.join(",", memberIds));
        params.put("platform", String.valueOf(Session.getActiveSession().getPlatform()));
        params.put("app_id", SdkFacade.getAppId());

        String body = HttpClient.getInstance().request(
                SdkConfig.friendsInfoUrl(),
                params,
                true
        );

        // A reply that is not a JSON object throws JSONException to the caller.
        return new JSONObject(body);
    }
}
