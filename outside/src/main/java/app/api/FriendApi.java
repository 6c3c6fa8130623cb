/*
 * Queries the server for friend data using the current SDK access token. Two methods fetch friend
 * groups with show_uid=1 from different URLs and let ApiClient map the reply onto
 * GetFriendGroupsResponse. checkFriends instead sends a comma-joined id list plus the platform
 * value and returns the raw JSON.
 */
package app.api;

import android.text.TextUtils;

import com.zalsabex.sdk.ZalsabexSdk;
import com.zalsabex.sdk.networking.model.GetFriendGroupsResponse;
import com.zalsabex.sdk.SdkConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.ApiClient;
import network.ApiRequest.HttpMethod;
import network.HttpClient;

import errors.AuthException;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendApi {
    /**
     * The token is read at call time, so the SDK must already hold an access token. The in-app
     * friends URL is the only difference from fetchFriendGroupsAlt.
     */
    public static GetFriendGroupsResponse fetchFriendGroups() throws AuthException {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", ZalsabexSdk.getInstance().getAccessToken().getToken());
        params.put("show_uid", "1");
        return ApiClient.request(HttpMethod.GET, SdkConfig.getFriendsInappUrl(), params, GetFriendGroupsResponse.class);
    }

    public static GetFriendGroupsResponse fetchFriendGroupsAlt() throws AuthException {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", ZalsabexSdk.getInstance().getAccessToken().getToken());
        params.put("show_uid", "1");
        return ApiClient.request(HttpMethod.GET, SdkConfig.getFriendsUrl(), params, GetFriendGroupsResponse.class);
    }

    /**
     * 用途说明：向服务器查询好友信息，返回结果 JSON
     */
    public static JSONObject checkFriends(List<String> ids) throws JSONException {
        Map<String, String> params = new HashMap<>();
        params.put("access_token", ZalsabexSdk.getInstance().getAccessToken().getToken());
        // For example, ids ["a","b"] are sent as "a,b", and an empty list sends an empty string.
        params.put("friends", TextUtils.join(",", ids));
        // The platform is sent as the decimal text of getPlatformInfo().getValue().
        params.put("platform", String.valueOf(ZalsabexSdk.getInstance().getPlatformInfo().getValue()));

        String result = HttpClient.getInstance().requestJson(SdkConfig.getFriendsInfoUrl(), params, true);
        return new JSONObject(result);
    }
}
