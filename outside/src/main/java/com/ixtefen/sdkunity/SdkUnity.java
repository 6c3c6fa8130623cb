// The part of src/main/java/com/ixtefen/sdkunity/SdkUnity.java that waits for binding and OTP (Bind, OTP; resetGuest
// resets through both Bind and Login), and the payment
// result handler to build; these members go back into that class when they do. The constructor then also makes
// bind = new Bind(this) and otp = new OTP(this), and onActivityResult sends request code 4658 to
// PaymentResultHandler.handleActivityResult(data).
package com.ixtefen.sdkunity;

import plugin.PluginResult;

import age.verification.AgeVerificationProvider;

import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.registration.RegistrationFormListener;
import com.zalsabex.sdk.registration.model.RegistrationFormResult;
import com.ixtefen.pay.android.ErrorCode2;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SdkUnity {
    private Bind bind;

    private OTP otp;

    public void bindOrUpdatePhoneNum(String phoneNo, String code) {
        otp.bindOrUpdatePhoneNum(phoneNo, code);
    }

    public void cancelRequest() {
        otp.cancelRequest();
    }

    public void clearSwapSession() {
        otp.clearSwapSession();
    }

    public void clearThirdPartySession() {
        bind.clearThirdPartySession();
    }

    public void completeSwap() {
        otp.completeSwap();
    }

    public void createBindRequest(String otpToken, int verifyMethod, String verificationInfo) {
        otp.createBindRequest(otpToken, verifyMethod, verificationInfo);
    }

    public void createRebindRequest(int verifyMethod, String otpToken){
        otp.createRebindRequest(verifyMethod, otpToken);
    }

    public void createUnbindRequest(){
        otp.createUnbindRequest();
    }

    public void getBindAccountOTP(String otpData, int lastMethod, String verInfo) {
        otp.getBindAccountOTP(otpData, lastMethod, verInfo);
    }

    public void getBindInfo() {
        otp.getBindInfo();
    }

    public void getBindSession(int platform) {
        bind.getBindSession(platform);
    }

    public void getOTP(String otpToken, String verificationInfo) {
        otp.getOTP(otpToken, verificationInfo);
    }

    public void getPlatformBindingInfo() {
        bind.getPlatformBindingInfo();
    }

    public void getPlatformBindingSession(int platform) {
        bind.getPlatformBindingSession(platform);
    }

    public void getSwapAccountOTP(String otpToken, int verifyMethod, String verificationInfo) {
        otp.getSwapAccountOTP(otpToken, verifyMethod, verificationInfo);
    }

    public void getSwapSession(int platform) {
        otp.getSwapSession(platform);
    }

    public void performPlatformBinding() {
        bind.performPlatformBinding();
    }

    public void resetGuest() {
        bind.resetGuest();
        login.resetGuest();
    }

    public String restoreSwapSession() {
        return otp.restoreSwapSession();
    }

    public void retrieveBoundPhoneNumInfo() {
        otp.retrieveBoundPhoneNumInfo();
    }

    public void setDataDomeActivateLogger(boolean loggerOn) {
        otp.setDataDomeActivateLogger(loggerOn);
    }

    public void setDataDomeSdkKey(String theKey) {
        otp.setDataDomeSDKKey(theKey);
    }

    public void unbindPhoneNum(String phoneNo, String code) {
        otp.unbindPhoneNum(phoneNo, code);
    }

    public void verifyBindAccountOTP(String verifyToken, int verifyMethod, String code) {
        otp.verifyBindAccountOTP(verifyToken, verifyMethod, code);
    }

    public void verifyIdentityByOTP(String otpData, int verifyMethod, String verificationInfo) {
        otp.verifyIdentityByOTP(otpData, verifyMethod, verificationInfo);
    }

    public void verifyIdentityByPassword(String password) {
        otp.verifyIdentityByPassword(password);
    }

    public void verifyOTP(String phoneNo, String code) {
        otp.verifyOTP(phoneNo, code);
    }

    public void verifySwapByOTP(String otpData, int verifyMethod, String verificationInfo) {
        otp.verifySwapByOTP(otpData, verifyMethod, verificationInfo);
    }

    /**
     * Payload of OnGetUserVerificationInfo; the SerializedName values are the JSON keys the
     * receiver reads.
     */
    private class VerificationInfo {
        @SerializedName("flag") public int flag;
        @SerializedName("verificationStatus") public int verificationStatus;
        @SerializedName("ageGroup") public String ageGroup;
        @SerializedName("verifySource") public int verifySource;
    }

    /**
     * Payload of OnRegFormCompleted. On failure only errorCode, errorMsg and the three
     * verification fields are set.
     */
    private class RegFormRet {
        @SerializedName("errorCode") public int errorCode;
        @SerializedName("errorMsg") public String errorMsg;
        @SerializedName("required") public boolean required;
        @SerializedName("gameMinAge") public int gameMinAge;
        @SerializedName("govMinAge") public int govMinAge;
        @SerializedName("skippable") public boolean skippable;
        @SerializedName("skipped") public boolean skipped;
        @SerializedName("identified") public boolean identified;
        @SerializedName("wasFormDisplayed") public boolean wasFormDisplayed;
        @SerializedName("verificationStatus") public int verificationStatus;
        @SerializedName("ageGroup") public String ageGroup;
        @SerializedName("verifySource") public int verifySource;
        @SerializedName("verifyOrder") public String[] verifyOrder;
    }

    public interface IRegFormCallback {
        void onGetUserVerificationInfo(String message);

        void onRegFormCompleted(String message);

        void onRegFormShown();

        void onRegFormClosed(int errorCode);
    }

    /**
     * Sent as getValue codes, not ordinals, so each constant's number must stay fixed even if the
     * order changes. The codes match SdkUserIdentification.VerificationStatus.
     */
    public enum VerificationStatus
    {
        Unknown(0),
        VerifiedSuccess(1),
        Verifying(2),
        VerifyFailed(3),
        Unverified(4);
        private final int value;

        VerificationStatus(int val){value = val;}

        public int getValue() {return value;}
    }
}
