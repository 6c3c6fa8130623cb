/*
 * Builds the form for each mobile-number step and turns the JSON reply into a typed response
 * through that type's parse. Every call reaches HttpRequest.executeForJson through
 * requestJsonInternal. Only requestOtp passes true for obtainClientTokenIfNeeded; the rest go
 * through requestJson, which passes false.
 */
package com.zalsabex.sdk.networking.service;

import com.zalsabex.sdk.networking.HttpRequest;
import com.zalsabex.sdk.networking.model.BoundMobileNumberResponse;
import com.zalsabex.sdk.networking.model.GetOTPResponse;
import com.zalsabex.sdk.networking.model.UnBindMobileNumberResponse;
import com.zalsabex.sdk.networking.model.UpdateMobileNumberResponse;
import com.zalsabex.sdk.networking.model.VerifyOTPResponse;
import com.zalsabex.sdk.ServerUrls;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import errors.AuthException;
import account.Credentials;

/**
 * Blocking calls for binding, updating and verifying a mobile number by OTP. Each sends the
 * account access token and may throw AuthException from the request.
 */
public class MobileNumberApi {
  /**
   * Default path for every call except requestOtp, with obtainClientTokenIfNeeded set to false.
   */
  private static JSONObject requestJson(HttpRequest.Method2 method,
      String url, Map<String, String> params)
      throws AuthException {
    return requestJsonInternal(method, url, params, false);
  }

  /**
   * Sole caller of HttpRequest.executeForJson in this class, so every request here shares its
   * transport and its AuthException behaviour.
   */
  private static JSONObject requestJsonInternal(HttpRequest.Method2 method,
      String url, Map<String, String> params, boolean obtainClientTokenIfNeeded)
      throws AuthException {
    return HttpRequest.executeForJson(method, url, params, obtainClientTokenIfNeeded);
  }

  /**
   * Sends the number and region with the access token. It is the one call that lets the request
   * obtain a client token if needed.
   */
  public static GetOTPResponse requestOtp(Credentials account, String mobileNum, String region)
      throws AuthException {
    String url = ServerUrls.getRequestOtpUrl();
    Map<String, String> params = new HashMap<>();
    params.put("access_token", account.getAccessToken());
    params.put("mobile_no", mobileNum);
    params.put("region", region);
    return GetOTPResponse.parse(
        requestJsonInternal(HttpRequest.Method2.POST, url, params, true)
    );
  }

  /**
   * GET with only the access token, parsed into BoundMobileNumberResponse.
   */
  public static BoundMobileNumberResponse getBoundMobileNumber(Credentials account)
      throws AuthException {
    String url = ServerUrls.getBoundMobileNumberUrl();
    Map<String, String> params = new HashMap<>();
    params.put("access_token", account.getAccessToken());
    return BoundMobileNumberResponse.parse(
        requestJson(HttpRequest.Method2.GET, url, params)
    );
  }

  /**
   * Unbind, update and verify send the same three fields (token, number, and OTP as sms_otp) and
   * differ only in URL and response type.
   */
  public static UnBindMobileNumberResponse unbindMobileNumber(Credentials account,
      String mobileNum, String otp) throws AuthException {
    String url = ServerUrls.getUnbindMobileNumberUrl();
    Map<String, String> params = new HashMap<>();
    params.put("access_token", account.getAccessToken());
    params.put("mobile_no", mobileNum);
    params.put("sms_otp", otp);
    return UnBindMobileNumberResponse.parse(
        requestJson(HttpRequest.Method2.POST, url, params)
    );
  }

  public static UpdateMobileNumberResponse updateMobileNumber(
      Credentials account, String mobileNum, String otp
  ) throws AuthException {
    String url = ServerUrls.getUpdateMobileNumberUrl();
    Map<String, String> params = new HashMap<>();
    params.put("access_token", account.getAccessToken());
    params.put("mobile_no", mobileNum);
    params.put("sms_otp", otp);
    return UpdateMobileNumberResponse.parse(
        requestJson(HttpRequest.Method2.POST, url, params)
    );
  }

  public static VerifyOTPResponse verifyOtp(Credentials account, String mobileNum, String otp)
      throws AuthException {
    String url = ServerUrls.getVerifyOtpUrl();
    Map<String, String> params = new HashMap<>();
    params.put("access_token", account.getAccessToken());
    params.put("mobile_no", mobileNum);
    params.put("sms_otp", otp);
    return VerifyOTPResponse.parse(requestJson(HttpRequest.Method2.POST, url, params));
  }
}
