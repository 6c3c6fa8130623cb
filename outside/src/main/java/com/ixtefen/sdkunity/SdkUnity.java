// The part of src/main/java/com/ixtefen/sdkunity/SdkUnity.java that waits for
// registration (com/zalsabex/sdk/registration), Play Games sessions and guest migration (Login), and the payment
// result handler to build; these members go back into that class when they do. onActivityResult then also sends
// request code 4658 to PaymentResultHandler.handleActivityResult(data).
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
    private IRegFormCallback regFormCallback;

    /**
     * status must be non-null, because a switch on a null String throws NullPointerException. Any
     * string not listed, including one with different casing, maps to Unknown.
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

    /**
     * A null target or provider leaves target unchanged.
     */
    private static void applyVerificationInfo(
            VerificationInfo target,
            AgeVerificationProvider provider) {
        if (target == null || provider == null) {
            return;
        }
        VerificationStatus status = toVerificationStatus(provider.getVerificationStatus());
        target.verificationStatus = status.getValue();
        target.ageGroup = provider.getAgeGroup();
        target.verifySource = provider.getVerifySource();
    }

    public void autosaveGuest() {
        login.autosaveGuest();
    }

    public void backupGuest() {
        login.backupGuest();
    }

    public void closeRegistrationForm() {
        SdkFacade.prepareAccount();
    }

    public void getAuthStatusInPGS() {
        login.getAuthStatusInPGS();
    }

    public void getCurrentPGSPlayerId() {
        login.getCurrentPGSPlayerId();
    }

    /**
     * The result goes to regFormCallback as JSON when one is set, and otherwise to Unity as
     * OnGetUserVerificationInfo. The callback field is read when the result arrives, not when the
     * request is made.
     */
    public void getUserVerificationInfo(String userVerifyPublishKey) {
        SdkFacade.registerAccountAsync(
                SdkUnity.getGameActivity(),
                userVerifyPublishKey,
                new SdkFacade.PluginCallback<PluginResult>() {
                    @Override
                    public void onPluginResult(PluginResult result) {

                        VerificationInfo obj = new VerificationInfo();

                        if (result.isSuccess()) {
                            // This assumes a successful result carries an AgeVerificationProvider;
                            // any other type throws ClassCastException.
                            AgeVerificationProvider verifyResult = (AgeVerificationProvider)result.getData();

                            obj.flag = ErrorCode2.SUCCESS.getCode();
                            applyVerificationInfo(obj, verifyResult);
                        } else {
                            // On failure the fields get neutral values: Unknown status, an empty
                            // age group and source 0.
                            obj.flag = result.getError().getCode();
                            obj.verificationStatus = VerificationStatus.Unknown.getValue();
                            obj.ageGroup = "";
                            obj.verifySource = 0;
                        }

                        if (regFormCallback != null){

                            String json = UnityMessage.getInstance().toJson(obj);
                            regFormCallback.onGetUserVerificationInfo(json);
                        }
                        else
                        {
                            UnityMessage.getInstance().sendToUnity("OnGetUserVerificationInfo", obj);
                        }
                    }
                });
    }

    public void migrateGuest() {
        login.migrateGuest();
    }

    /**
     * Three events are reported: result, dialog shown and dialog closed. Each goes to
     * regFormCallback when one is set, and otherwise to Unity as OnRegFormCompleted,
     * OnRegFormShown or OnRegFormClosed.
     */
    public void openRegistrationForm(String appId, String appKey, boolean enableAutoRegister) {
        SdkFacade.registerWithAccountAsync(
                SdkUnity.getGameActivity(),
                appId,
                appKey,
                enableAutoRegister,
                new RegistrationFormListener() {

                    @Override
                    public void onResult(PluginResult result) {
                        RegFormRet obj = new RegFormRet();
                        if (result.isSuccess()){
                            // This assumes a successful result carries a RegistrationFormResult;
                            // any other type throws ClassCastException.
                            RegistrationFormResult verifyResult = (RegistrationFormResult)result.getData();

                            obj.errorCode = ErrorCode2.SUCCESS.getCode();
                            obj.errorMsg = null;
                            obj.required = verifyResult.isRequired();
                            obj.gameMinAge = verifyResult.getGameMinAge();
                            obj.govMinAge = verifyResult.getGovMinAge();
                            obj.skippable = verifyResult.isSkippable();
                            obj.skipped = verifyResult.isSkipped();
                            obj.identified = verifyResult.isIdentified();
                            obj.wasFormDisplayed = verifyResult.wasFormDisplayed();
                            obj.verificationStatus = SdkUnity.toVerificationStatus(verifyResult.getVerificationStatus()).getValue();
                            obj.ageGroup = verifyResult.getAgeGroup();
                            obj.verifySource = verifyResult.getVerifySource();

                            List<String> verifyOrder = verifyResult.getVerifyOrder();
                            // getVerifyOrder must not return null here, or the toArray call throws
                            // NullPointerException.
                            obj.verifyOrder = verifyOrder.toArray(new String[0]);
                        }
                        else
                        {
                            // Fields not set on this path keep Java defaults: false, 0 and a null
                            // verifyOrder.
                            obj.errorCode = result.getError().getCode();
                            obj.errorMsg = result.getException().getMessage();
                            obj.verificationStatus = VerificationStatus.Unknown.getValue();
                            obj.ageGroup = "";
                            obj.verifySource = 0;
                        }

                        if (regFormCallback != null){

                            String json = UnityMessage.getInstance().toJson(obj);
                            regFormCallback.onRegFormCompleted(json);
                        }
                        else
                        {
                            UnityMessage.getInstance().sendToUnity("OnRegFormCompleted", obj);
                        }
                    }

                    @Override
                    public void onDialogShown() {

                        if (regFormCallback != null){

                            regFormCallback.onRegFormShown();
                        }
                        else
                        {
                            UnityMessage.getInstance().sendToUnity("OnRegFormShown", "");
                        }
                    }

                    @Override
                    public void onDialogClosed(int errorCode) {

                        if (regFormCallback != null){

                            regFormCallback.onRegFormClosed(errorCode);
                        }
                        else
                        {
                            // errorCode is turned into a string for the Unity message, while the
                            // callback path receives the int directly.
                            UnityMessage.getInstance().sendToUnity("OnRegFormClosed", errorCode + "");
                        }
                    }
                });
    }

    public void protectWebViewForRegistrationForm(boolean enableAutoClick) {
        SdkFacade.setAutoRegisterEnabled(enableAutoClick);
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

    /**
     * Passing null routes results back to Unity messages. Requests still in flight use whichever
     * callback is set when their result arrives.
     */
    public void setRegFormCallback(IRegFormCallback callback){
        this.regFormCallback = callback;
    }

    public void signInPGS() {
        login.signInPGS();
    }

    public boolean supportGuestMigration() {
        return login.supportGuestMigration();
    }

    public void writeSessionToPGS() {
        login.writeSessionToPGS();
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
