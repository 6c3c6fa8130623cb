/*
 * Submits user feedback. It sends the app id, open id and feedback text as form parameters to the
 * feedback URL and returns the server reply parsed as a JSON object.
 */
package app.api;

import com.zalsabex.sdk.SdkConfig;
import network.HttpClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackApi {
    /**
     * 用途说明：提交反馈，返回结果 JSON
     */
    public static JSONObject submitFeedback(String appId, String openId, String feedback) throws JSONException {
        HashMap<String, String> params = new HashMap<String, String>() {{
            put("app_id", appId);
            put("open_id", openId);
            put("feedback", feedback);
        }};

        String result = HttpClient.getInstance().post(SdkConfig.getFeedbackUrl(), params);
        return new JSONObject(result);
    }
}
