/*
 * Binds, unbinds and verifies a mobile number for an account with SMS one-time passwords, using an
 * access token the caller supplies. The OTP, bind, unbind and verify calls go through requestJson,
 * which sends with HttpClient.sendRequest and the FORM response format, while the bound-number
 * lookup uses HttpClient.get. Every reply body passes through parseJson, so a reply that is not
 * JSON surfaces as an AuthException with NETWORK_RESPONSE_PARSE_FAIL before any response type sees
 * it.
 */
package com.zalsabex.sdk.networking.service;

import errors.AuthException;

import token.AccessToken2;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.networking.HttpClient;
import com.zalsabex.sdk.networking.model.BoundMobileNumberResponse;
import com.zalsabex.sdk.networking.model.GetOTPResponse;
import com.zalsabex.sdk.networking.model.UnBindMobileNumberResponse;
import com.zalsabex.sdk.networking.model.UpdateMobileNumberResponse;
import com.zalsabex.sdk.networking.model.VerifyOTPResponse;

import com.ixtefen.pay.android.ErrorCode2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MobileNumberService {
  /**
   * Only the URL, the params and logVerbose vary between callers; the other sendRequest arguments
   * are fixed here.
   */
  private static JSONObject requestJson(String url, Map params, boolean logVerbose) throws AuthException {
    String body = HttpClient.getInstance().sendRequest(
      url,
      null,
      params,
      false,
      null,
      null,
      logVerbose,
      HttpClient.ResponseFormat.FORM
    );
    return parseJson(body);
  }

  /**
   * Catches any Exception rather than only JSONException, so any failure while building the
   * object, a null body included, becomes NETWORK_RESPONSE_PARSE_FAIL.
   */
  private static JSONObject parseJson(String body) throws AuthException {
    try {
      return new JSONObject(body);
    } catch (Exception e) {
      throw new AuthException(ErrorCode2.NETWORK_RESPONSE_PARSE_FAIL);
    }
  }

  /**
   * The only caller that passes true for logVerbose. This call and the bind, unbind and verify
   * calls take the app id from getAppIdNumber, while getBoundMobileNumber uses getAppId.
   */
  public static GetOTPResponse requestOtp(AccessToken2 accessToken, String mobileNumber, String country) throws AuthException {
    String url = SdkConfig.sendSmsOtpUrl();
    Map params = new HashMap();
    params.put("access_token", accessToken.getToken());
    params.put("mobile_no", mobileNumber);
    params.put("region", country);
    params.put("app_id", SdkFacade.getAppIdNumber());
    return GetOTPResponse.parse(requestJson(url, params, true));
  }

  /**
   * Uses a plain GET and builds the response through its constructor rather than a static parse,
   * passing the parsed JSON along unchecked.
   */
  public static BoundMobileNumberResponse getBoundMobileNumber(AccessToken2 accessToken) throws AuthException {
    String url = SdkConfig.mobileInfoUrl();
    Map params = new HashMap();
    params.put("access_token", accessToken.getToken());
    params.put("app_id", SdkFacade.getAppId());
    String body = HttpClient.getInstance().get(
      url,
      null,
      false,
      params,
      false
    );

    JSONObject json = parseJson(body);
    return new BoundMobileNumberResponse(json);
  }

  /**
   * Unbind, bind (updateMobileNumber) and verify send the same four fields and differ only in URL
   * and response type.
   */
  public static UnBindMobileNumberResponse unbindMobileNumber(AccessToken2 accessToken, String mobileNumber, String smsOtp) throws AuthException {
    String url = SdkConfig.unbindMobileUrl();
    Map params = new HashMap();
    params.put("access_token", accessToken.getToken());
    params.put("mobile_no", mobileNumber);
    params.put("sms_otp", smsOtp);
    params.put("app_id", SdkFacade.getAppIdNumber());
    return UnBindMobileNumberResponse.parse(requestJson(url, params, false));
  }

  public static UpdateMobileNumberResponse updateMobileNumber(AccessToken2 accessToken, String mobileNumber, String smsOtp) throws AuthException {
    String url = SdkConfig.bindMobileUrl();
    Map params = new HashMap();
    params.put("access_token", accessToken.getToken());
    params.put("mobile_no", mobileNumber);
    params.put("sms_otp", smsOtp);
    params.put("app_id", SdkFacade.getAppIdNumber());
    return UpdateMobileNumberResponse.parse(requestJson(url, params, false));
  }

  public static VerifyOTPResponse verifyOtp(AccessToken2 accessToken, String mobileNumber, String smsOtp) throws AuthException {
    String url = SdkConfig.verifySmsOtpUrl();
    Map params = new HashMap();
    params.put("access_token", accessToken.getToken());
    params.put("mobile_no", mobileNumber);
    params.put("sms_otp", smsOtp);
    params.put("app_id", SdkFacade.getAppIdNumber());
    return VerifyOTPResponse.parse(requestJson(url, params, false));
  }

}
