/*
 * Sends a feedback text for an app id and open id as a form POST to the feedback URL and returns
 * the reply parsed as JSON, throwing JSONException when the body is not a JSON object.
 */
package com.zalsabex.sdk.networking.service;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.networking.HttpClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackService {

  public static JSONObject submitFeedback(final String appId, final String openId, final String text) throws JSONException {
    HashMap<String, String> params = new HashMap<String, String>() {
      {
        put("app_id", appId);
        put("open_id", openId);
        put("feedback", text);
      }
    };

    String body = HttpClient.getInstance().postForm(SdkConfig.feedbackUrl(), params);
    return new JSONObject(body);
  }

}
