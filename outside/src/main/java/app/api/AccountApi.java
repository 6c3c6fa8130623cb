/*
 * Fetches the signed-in user's account details. It reads the current access token from the
 * ZalsabexSdk singleton and sends it to the user-info URL through the shared HttpClient. The reply
 * body is parsed as JSON, so a non-JSON reply throws JSONException.
 */
package app.api;

import com.zalsabex.sdk.ZalsabexSdk;
import com.zalsabex.sdk.SdkConfig;

import java.util.HashMap;
import java.util.Map;

import network.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountApi {
    /**
     * 用途说明：获取用户账号信息，返回结果 JSON
     */
    public static JSONObject getAccountInfo() throws JSONException {
        final Map<String, String> params = new HashMap<>();
        params.put("access_token", ZalsabexSdk.getInstance().getAccessToken().getToken());

        String result = HttpClient.getInstance().requestJson(SdkConfig.getUserInfoUrl(), params, true);
        return new JSONObject(result);
    }
}
