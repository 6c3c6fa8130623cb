// The part of src/main/java/com/ixtefen/sdkunity/SdkUnity.java that waits for binding and OTP (Bind, OTP),
// Play Games sessions and guest migration (Login), and the payment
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

    public void autosaveGuest() {
        login.autosaveGuest();
    }

    public void backupGuest() {
        login.backupGuest();
    }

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

    public void getAuthStatusInPGS() {
        login.getAuthStatusInPGS();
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

    public void getCurrentPGSPlayerId() {
        login.getCurrentPGSPlayerId();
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

    public void migrateGuest() {
        login.migrateGuest();
    }

    public void performPlatformBinding() {
        bind.performPlatformBinding();
    }

    public void readSessionFromPGS() {
        login.readSessionFromPGS();
    }

    public void requestAuthCodePGS(String scope, boolean force) {
        login.requestAuthCodePGS(scope, force);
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

    public void signInPGS() {
        login.signInPGS();
    }

    public boolean supportGuestMigration() {
        return login.supportGuestMigration();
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

    public void writeSessionToPGS() {
        login.writeSessionToPGS();
    }

}
