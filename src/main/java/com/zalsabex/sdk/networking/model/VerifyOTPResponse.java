/*
 * Typed reply for OTP verification. parse creates an instance and fills it through
 * BaseResp.parseResponse, which is the only way to obtain one.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

/**
 * Response for verify OTP request.
 */
@SuppressWarnings("WeakerAccess")
public final class VerifyOTPResponse extends BaseResp {
  private VerifyOTPResponse() {
  }

  public static VerifyOTPResponse parse(JSONObject data) {
    VerifyOTPResponse response = new VerifyOTPResponse();
    response.parseResponse(data);
    return response;
  }
}
