/*
 * Posts one feedback text with the app id and open id on the calling thread and returns the reply
 * parsed as JSON. A non-JSON reply throws JSONException.
 */
package com.zalsabex.sdk.networking.service;

import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.ServerUrls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackApi {
  public static JSONObject submitFeedback(
      final String appId, final String openId, final String feedback
  ) throws JSONException {
    Map<String, String> params = new HashMap<String, String>() {{
      put("app_id", appId);
      put("open_id", openId);
      put("feedback", feedback);
    }};
    String response = HttpClient.getInstance().post(ServerUrls.getFeedbackUrl(), params);
    return new JSONObject(response);
  }
}
