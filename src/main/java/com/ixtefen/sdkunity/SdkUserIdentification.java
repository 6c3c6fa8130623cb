/*
 * Requests a verification policy from SdkFacade and reports it as JSON, either to a registered
 * callback or by message name through UnityMessage. A successful reply carries the provider's
 * verification info and a third-party age range, and either part is null when its source is null.
 * A test age range can be set or cleared through sendRegistrationInfo. A negative bound there
 * means absent, mirroring the -1 that buildThirdPartyAgeRange writes for a null bound.
 */
package com.ixtefen.sdkunity;

import plugin.PluginResult;

import age.verification.AgeGroup;
import age.verification.AgeVerificationProvider;
import age.verification.VerificationPolicy;

import com.zalsabex.sdk.SdkFacade;
import com.ixtefen.pay.android.ErrorCode2;
import com.google.gson.annotations.SerializedName;

public class SdkUserIdentification {
    /**
     * When null, results go to UnityMessage; the field is read when the async result arrives.
     */
    private IUserIdentificationCallback callback;

    /**
     * Returns null when there is no provider, so userVerificationInfo is null in the reply.
     * Otherwise the flag is set to the success code before the fields are copied.
     */
    private VerificationInfo buildUserVerificationInfo(AgeVerificationProvider verifyResult) {
        if (verifyResult == null) {
            return null;
        }
        VerificationInfo user = new VerificationInfo();
        user.flag = ErrorCode2.SUCCESS.getCode();
        applyVerificationInfo(user, verifyResult);
        return user;
    }

    /**
     * Null bounds become -1. For example, a group with minimum 13 and no maximum gives ageLower 13
     * and ageUpper -1, and the group id becomes verificationStatus.
     */
    private GoogleAgeRangeInfo buildThirdPartyAgeRange(AgeGroup ageGroup) {
        if (ageGroup == null) {
            return null;
        }
        GoogleAgeRangeInfo infoObj = new GoogleAgeRangeInfo();
        infoObj.verificationStatus = ageGroup.getId();
        infoObj.ageLower = ageGroup.getMinAge() != null ? ageGroup.getMinAge() : -1;
        infoObj.ageUpper = ageGroup.getMaxAge() != null ? ageGroup.getMaxAge() : -1;
        return infoObj;
    }

    private static void applyVerificationInfo(
            VerificationInfo target,
            AgeVerificationProvider verifyResult) {
        if (target == null || verifyResult == null) {
            return;
        }
        VerificationStatus status = toVerificationStatus(verifyResult.getVerificationStatus());
        target.verificationStatus = status.getValue();
        target.ageGroup = verifyResult.getAgeGroup();
        target.verifySource = verifyResult.getVerifySource();
    }

    /**
     * Maps the same strings to the same values as the copy in SdkUnity; unknown strings become
     * Unknown, and null throws NullPointerException.
     */
    private static VerificationStatus toVerificationStatus(String status) {
        switch (status) {
            case "VERIFIED_SUCCESS":
                return VerificationStatus.VerifiedSuccess;
            case "VERIFYING":
                return VerificationStatus.Verifying;
            case "VERIFIED_FAILED":
                return VerificationStatus.VerifyFailed;
            case "UNVERIFIED":
                return VerificationStatus.Unverified;
            default:
                return VerificationStatus.Unknown;
        }
    }

    public void clearGoogleFakeAgeRangeResult() {
        // Passing null clears a range previously set by setGoogleFakeAgeRangeResult.
        SdkFacade.sendRegistrationInfo(null);
    }

    public void requestGoogleUserIdentification(String userVerifyPublishKey) {
        // Unlike the SdkUnity flows, no Activity is passed. On success the data is cast to
        // VerificationPolicy and errorMsg is an empty string.
        SdkFacade.verifyAccountAsync(
                userVerifyPublishKey,
                new SdkFacade.PluginCallback<PluginResult>() {
                    @Override
                    public void onPluginResult(PluginResult result) {
                        GoogleUserIdentificationInfo obj = new GoogleUserIdentificationInfo();

                        if (result.isSuccess()) {
                            VerificationPolicy verifyResult = (VerificationPolicy)result.getData();

                            obj.flag = ErrorCode2.SUCCESS.getCode();
                            obj.errorMsg = "";
                            obj.userVerificationInfo = buildUserVerificationInfo(verifyResult.getProvider());
                            obj.thirdPartyAgeGroup = buildThirdPartyAgeRange(verifyResult.getThirdPartyAgeGroup());
                        }
                        else
                        {
                            // On failure, getException() is dereferenced for the message, and both
                            // nested parts are set to null.
                            obj.flag = result.getError().getCode();
                            obj.errorMsg = result.getException().getMessage();
                            obj.userVerificationInfo = null;
                            obj.thirdPartyAgeGroup = null;
                        }

                        if (callback != null){
                            String json = UnityMessage.getInstance().toJson(obj);
                            callback.onRequestGoogleUserIdentification(json);
                        }
                        else{
                            UnityMessage.getInstance().sendToUnity("OnRequestGoogleUserIdentification", obj);
                        }
                    }
                });
    }

    /**
     * Any negative bound is sent as null. For example, (1, -1, 17) sends AgeGroup(1, null, 17),
     * which buildThirdPartyAgeRange reports back as ageLower -1 and ageUpper 17.
     */
    public void setGoogleFakeAgeRangeResult(int verificationStatus, int ageLower, int ageUpper) {
        SdkFacade.sendRegistrationInfo(
                new AgeGroup(
                        verificationStatus,
                        ageLower >= 0 ? ageLower : null,
                        ageUpper >= 0 ? ageUpper : null
                ));
    }

    public void setUserIdentificationCallback(IUserIdentificationCallback callback){
        this.callback = callback;
    }

    public interface IUserIdentificationCallback {
        void onRequestGoogleUserIdentification(String message);
    }

    private class VerificationInfo {
        @SerializedName("flag") public int flag;
        @SerializedName("verificationStatus") public int verificationStatus;
        @SerializedName("ageGroup") public String ageGroup;
        @SerializedName("verifySource") public int verifySource;
    }

    /**
     * flag is the success code or the error code; the two nested objects are null on failure or
     * when their source is missing.
     */
    private class GoogleUserIdentificationInfo {
        @SerializedName("flag") public int flag;
        @SerializedName("errorMsg") public String errorMsg;
        @SerializedName("userVerificationInfo") public VerificationInfo userVerificationInfo;
        @SerializedName("thirdPartyAgeGroup") public GoogleAgeRangeInfo thirdPartyAgeGroup;
    }

    private class GoogleAgeRangeInfo {
        @SerializedName("verificationStatus") public int verificationStatus;
        @SerializedName("ageLower") public int ageLower;
        @SerializedName("ageUpper") public int ageUpper;
    }

    /**
     * The ints are explicit, and they match the enum of the same name in SdkUnity.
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
