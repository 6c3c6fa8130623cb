/*
 * Created only via parse, which hands the JSON to BaseResp.parseResponse; an update reply adds no
 * fields to the shared result and error.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

/**
 * The server's answer to a mobile-number request: its result and error.
 */
public final class UpdateMobileNumberResponse extends BaseResp {
  private UpdateMobileNumberResponse() {
  }

  public static UpdateMobileNumberResponse parse(JSONObject data) {
    UpdateMobileNumberResponse response = new UpdateMobileNumberResponse();
    response.parseResponse(data);
    return response;
  }
}
