/*
 * The private constructor forces parse, which runs BaseResp.parseResponse on the reply JSON; an
 * unbind reply carries nothing beyond the shared result and error.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

/**
 * The server's answer to a mobile-number request: its result and error.
 */
public final class UnBindMobileNumberResponse extends BaseResp {
  private UnBindMobileNumberResponse() {
  }

  public static UnBindMobileNumberResponse parse(JSONObject data) {
    UnBindMobileNumberResponse response = new UnBindMobileNumberResponse();
    response.parseResponse(data);
    return response;
  }
}
