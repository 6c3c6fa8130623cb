/*
 * Reads a bound-number reply: BaseResp's shared result fields first, then "mobile_no", which
 * optString turns into "" when absent.
 */
package com.zalsabex.sdk.networking.model;

import org.json.JSONObject;

/**
 * The mobile number bound to the account, with the request's result and error.
 */
public final class BoundMobileNumberResponse extends BaseResp {
  public final String mobileNo;

  public BoundMobileNumberResponse(JSONObject data) {
    parseResponse(data);
    mobileNo = data.optString("mobile_no");
  }
}
