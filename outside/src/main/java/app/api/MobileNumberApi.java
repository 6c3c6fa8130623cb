/*
 * Calls the mobile-number endpoints: sending an SMS one-time code, reading the bound number,
 * binding, unbinding and verifying a code. Each public method puts the token's string under
 * access_token and adds its own fields. The map is sent through ApiRequest.fetchJson, and the JSON
 * goes to the matching response type's parse method. Only getOtp asks for the version check. The
 * others go through request, which passes false.
 */
package app.api;

import androidx.annotation.NonNull;

import com.zalsabex.sdk.networking.model.BoundMobileNumberResponse;
import com.zalsabex.sdk.networking.model.GetOTPResponse;
import com.zalsabex.sdk.networking.model.UnBindMobileNumberResponse;
import com.zalsabex.sdk.networking.model.UpdateMobileNumberResponse;
import com.zalsabex.sdk.networking.model.VerifyOTPResponse;
import com.zalsabex.sdk.SdkConfig;

import java.util.HashMap;
import java.util.Map;

import auth.AccessToken;
import network.ApiRequest;
import network.ApiRequest.HttpMethod;

import org.json.JSONObject;

public class MobileNumberApi {
    /**
     * 用途说明：发送请求并返回 JSON 结果
     */
    @NonNull
    private static JSONObject request(HttpMethod method, String url, Map<String, String> params) throws Exception {
        return requestRaw(method, url, params, false);
    }

    /**
     * The single place where needVersionCheck reaches ApiRequest.fetchJson. request is the
     * shorthand for false.
     */
    private static JSONObject requestRaw(HttpMethod method, String url, Map<String, String> params, boolean needVersionCheck) throws Exception {

        return ApiRequest.fetchJson(method, url, params, needVersionCheck);
    }

    /**
     * 发送短信验证码 (POST)
     */
    public static GetOTPResponse getOtp(AccessToken token, String mobileNo, String countryCode) throws Exception {
        String getOtpUrl = SdkConfig.getSendSmsOtpUrl();
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", token.getToken());
        params.put("mobile_no", mobileNo);
        // region carries the countryCode argument unchanged.
        params.put("region", countryCode);

        // Called with needVersionCheck true, unlike every other method in this class. Any
        // exception from fetchJson propagates to the caller.
        final JSONObject json = requestRaw(HttpMethod.POST, getOtpUrl, params, true);
        return GetOTPResponse.parse(json);
    }

    /**
     * 获取已绑定的手机号码 (GET)
     */
    public static BoundMobileNumberResponse getBoundMobileNumber(AccessToken token) throws Exception {
        String getMobileNumberInfoUrl = SdkConfig.getMobileInfoUrl();
        HashMap<String, String> params = new HashMap<>();
        // The only GET here, and the access token is its only parameter.
        params.put("access_token", token.getToken());

        final JSONObject json = request(HttpMethod.GET, getMobileNumberInfoUrl, params);
        return BoundMobileNumberResponse.parse(json);
    }

    /**
     * 用途说明：解绑手机号码 (POST)
     */
    public static UnBindMobileNumberResponse unbindMobileNumber(AccessToken token, String mobileNumber, String otp) throws Exception {
        String unBindMobileNumberUrl = SdkConfig.getUnbindMobileUrl();
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", token.getToken());
        params.put("mobile_no", mobileNumber);
        // The unbind, bind and verify calls send the same three keys, access_token, mobile_no and
        // sms_otp. They differ only in URL and in the response type that parses the JSON.
        params.put("sms_otp", otp);

        final JSONObject json = request(HttpMethod.POST, unBindMobileNumberUrl, params);
        return UnBindMobileNumberResponse.parse(json);
    }

    /**
     * 用途说明：update mobile new binding (POST)
     */
    public static UpdateMobileNumberResponse updateMobileNumber(AccessToken token, String mobileNumber, String otp) throws Exception {
        String updateMobileNumberUrl = SdkConfig.getBindMobileUrl();
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", token.getToken());
        params.put("mobile_no", mobileNumber);
        params.put("sms_otp", otp);

        // Uses the bind URL with the new number and its one-time code.
        final JSONObject json = request(HttpMethod.POST, updateMobileNumberUrl, params);
        return UpdateMobileNumberResponse.parse(json);
    }

    /**
     * 用途说明：verify SMS OTP (POST)
     */
    public static VerifyOTPResponse verifyOtp(AccessToken token, String mobileNo, String smsOtp) throws Exception {
        String verifyOtpUrl = SdkConfig.getVerifySmsOtpUrl();
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", token.getToken());
        params.put("mobile_no", mobileNo);
        params.put("sms_otp", smsOtp);

        // No version check is requested. The parsed JSON goes straight to VerifyOTPResponse.parse.
        final JSONObject json = request(HttpMethod.POST, verifyOtpUrl, params);
        return VerifyOTPResponse.parse(json);
    }
}
