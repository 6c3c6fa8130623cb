/*
 * Builds the reply only through parse, which fills BaseResp's result and error fields from the
 * JSON and adds nothing.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

/**
 * The server's answer to a mobile-number request: its result and error.
 */
public final class GetOTPResponse extends BaseResp {
  private GetOTPResponse() {
  }

  public static GetOTPResponse parse(JSONObject data) {
    GetOTPResponse response = new GetOTPResponse();
    response.parseResponse(data);
    return response;
  }
}
