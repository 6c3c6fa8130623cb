/*
 * Bridges the game side to the account, Facebook and payment SDKs through static shared state and
 * per-instance helpers. Static fields hold the app credentials, the game Activity and the logging
 * flags. Most instance methods forward to the Login, Bind and OTP objects created in the
 * constructor. setActivity must run before init, because init reads gameActivity for its log line
 * and passes it to SdkFacade.init. The age-verification and registration-form flows build result
 * objects and deliver them either as JSON to a registered IRegFormCallback or by message name
 * through UnityMessage.sendToUnity.
 */
package com.ixtefen.sdkunity;

import plugin.PluginResult;

import social.FacebookUserDataHelper;

import age.verification.AgeVerificationProvider;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.registration.RegistrationCallback;
import com.zalsabex.sdk.registration.model.RegistrationFormResult;
import com.facebook.FacebookSdk;
import com.ixtefen.pay.android.ErrorCode2;
import com.ixtefen.pay.android.PaymentResultHandler;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SdkUnity {

    /**
     * These credentials are static, so every instance shares them, and each init call overwrites
     * them.
     */
    public static String appId;
    public static String appKey;
    public static String pushAppKey;
    /**
     * Holds the context shared by every module. It stays null until setActivity is called, and
     * getGameActivity returns whatever was last set.
     */
    private static Activity gameActivity;
    /**
     * Info logging needs both logEnabled and debugLogEnabled. SetLog sets only the first, and
     * enableDebugLog sets only the second.
     */
    private static boolean logEnabled;
    private static boolean errorLogEnabled;
    private static boolean debugLogEnabled;
    private static boolean sensitiveLogHidden;
    private Login login;
    private Bind bind;
    private OTP otp;

    /**
     * Held per instance, unlike the static logging state. When null, results go to UnityMessage by
     * message name; when set, they go to this callback as JSON strings.
     */
    private IRegFormCallback regFormCallback;

    /**
     * Each helper gets this instance and is created once per SdkUnity, so one SdkUnity owns
     * exactly one Login, Bind and OTP.
     */
    public SdkUnity() {
        login = new Login(this);
        bind = new Bind(this);
        otp = new OTP(this);
    }

    static public void Log(String text) {
        if (ShouldLog()) {
            Log.i("[GarenaMSDK]", text);
        }
    }

    static public void LogError(String text) {
        if (ShouldLogError()) {
            Log.e("[GarenaMSDK]", text);
        }
    }

    /**
     * Leaves debugLogEnabled untouched. For example, SetLog(true, true) alone makes ShouldLog
     * false and ShouldLogError true until enableDebugLog is also called.
     */
    public static void SetLog(boolean flag, boolean errorFlag) {
        logEnabled = flag;
        errorLogEnabled = errorFlag;
    }

    public static boolean ShouldLog() {
        return debugLogEnabled && logEnabled;
    }

    /**
     * Error logging depends only on errorLogEnabled and ignores the debug flag.
     */
    public static boolean ShouldLogError() {
        return errorLogEnabled;
    }

    public static void clearFacebookUserData() {
        FacebookUserDataHelper.clearUserData();
    }

    public static void clearFacebookUserID() {
        FacebookUserDataHelper.clearUserId();
    }

    /**
     * The inverse of the flag is passed to SdkFacade.setLogEnabled.
     */
    public static void enableSensitiveLogHiding(boolean enabled) {
        sensitiveLogHidden = enabled;
        SdkFacade.setLogEnabled(!enabled);
    }

    /**
     * Matches exact uppercase strings; any other value, such as lowercase "verifying", becomes
     * Unknown. A null status throws NullPointerException, since Java switches on String through
     * hashCode. Note that the key is "VERIFIED_FAILED" and it maps to VerifyFailed.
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
     * Returns without writing when either argument is null, so the target keeps its earlier
     * values. Status is stored as the enum's explicit int, for example "VERIFYING" becomes 2.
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

    public static boolean getFacebookAdvertisingIDCollectionEnabled() {
        return FacebookSdk.getAdvertiserIDCollectionEnabled();
    }

    public static boolean getFacebookAutoLogAppEventsEnabled() {
        return FacebookSdk.getAutoLogAppEventsEnabled();
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    /**
     * Routes activity results by request code. Codes 1001, 2001, 3001 and 4001 go to static Login
     * handlers, and 4658 goes to the payment handler. Every other code falls through to SdkFacade,
     * so adding a case here stops that code from reaching SdkFacade.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log("@SdkUnity.onActivityResult: " + requestCode + ": " + resultCode);
        switch (requestCode) {
            case 1001:
                Login.onMigrateGuestResult(resultCode, data);
                break;
            case 2001:
                Login.onBackupGuestResult(resultCode, data);
                break;
            case 3001:
                Login.onAutosaveGuestResult(resultCode, data);
                break;
            case 4001:
                Login.onResetGuestResult(resultCode, data);
                break;
            case 4658:
                // Only the Intent is passed on; requestCode and resultCode are not forwarded to
                // the payment handler.
                PaymentResultHandler.handleActivityResult(data);
                break;
            default: // SDK managed requests
                SdkFacade.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public static void overrideFacebookGraphAPIVersion(String version) {
        FacebookSdk.setGraphApiVersion(version);
    }

    // set the context used for SDK modules
    public static void setActivity(Activity activity) {
        gameActivity = activity;
    }

    /**
     * Maps 0 to TEST and 1 to PRODUCTION. Any other value returns without registering a token
     * listener.
     */
    public static void setEnvirment(int env) {
        switch (env) {
            case 0:
                SdkFacade.addTokenListener(SdkConfig.Environment.TEST);
                break;
            case 1:
                SdkFacade.addTokenListener(SdkConfig.Environment.PRODUCTION);
                break;
            default:
                return;
        }
    }

    public static void setFacebookAdvertisingIDCollectionEnabled(boolean enabled) {
        FacebookSdk.setAdvertiserIDCollectionEnabled(enabled);
    }

    public static void setFacebookAutoLogAppEventsEnabled(boolean enabled) {
        FacebookSdk.setAutoLogAppEventsEnabled(enabled);
    }

    /**
     * Despite the method name, this sets the API host override. The sibling method below sets the
     * connect host.
     */
    public static void setOverrideNewRootUrl(String url) {
        SdkConfig.setApiHostOverride(url);
    }

    public static void setOverrideRootUrl(String url) {
        SdkConfig.setConnectHostOverride(url);
    }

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

    /**
     * Only calls SdkFacade.prepareAccount; no callback or form state in this class is changed.
     */
    public void closeRegistrationForm() {
        SdkFacade.prepareAccount();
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

    /**
     * Changes static state shared by all instances. The flag is set before the Log call, so this
     * message prints when logEnabled is already true.
     */
    public void enableDebugLog() {
        debugLogEnabled = true;
        Log("open msdk debug log");
        SdkFacade.enableDebugMode();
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

    public int getLoginRecord() {
        return login.getLoginRecord();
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

    /**
     * Runs asynchronously. The reply is built inside the callback, and regFormCallback is read
     * when the result arrives rather than when the request is made, so a callback set after this
     * call still receives it. On success the data is cast to AgeVerificationProvider, and any
     * other type throws ClassCastException.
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
                            AgeVerificationProvider verifyResult = (AgeVerificationProvider)result.getData();

                            obj.flag = ErrorCode2.SUCCESS.getCode();
                            applyVerificationInfo(obj, verifyResult);
                        } else {
                            // On failure the error code becomes the flag, and the remaining fields
                            // get fixed defaults: status Unknown (0), an empty age group and
                            // source 0.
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

    /**
     * Throws NullPointerException if setActivity has not run, because the log line dereferences
     * gameActivity. Credentials are stored statically first, then SdkFacade is initialised before
     * its app id, key, client id and token listener are set. activate true selects PRODUCTION and
     * false selects TEST.
     */
    public void init(String appId, String appKey, String pushAppKey, boolean activate) {
        Log("init used activity: " + gameActivity.getClass().getSimpleName());
        SdkUnity.appId = appId;
        SdkUnity.appKey = appKey;
        SdkUnity.pushAppKey = pushAppKey;
        SdkFacade.init(gameActivity);
        SdkFacade.setAppId(appId);
        SdkFacade.setAppKey(appKey);
        SdkFacade.setClientId("user login");
        SdkFacade.addTokenListener(activate ? SdkConfig.Environment.PRODUCTION : SdkConfig.Environment.TEST);
    }

    public boolean isPlatformInstalled(int platform) {
        return SdkFacade.isPlatformInstalled(getGameActivity(), platform);
    }

    public void login(final int type, final boolean force) {
        login.login(type, force);
    }

    public void logout() {
        login.logout();
    }

    public void migrateGuest() {
        login.migrateGuest();
    }

    public boolean needGuestBackup() {
        return login.needGuestBackup();
    }

    public boolean needGuestMigration() {
        return login.needGuestMigration();
    }

    /**
     * The appId and appKey parameters shadow the static fields and are passed straight to
     * SdkFacade; they are not stored. The three callback methods each choose between
     * regFormCallback and UnityMessage at the moment they fire.
     */
    public void openRegistrationForm(String appId, String appKey, boolean enableAutoRegister) {
        SdkFacade.registerWithAccountAsync(
                SdkUnity.getGameActivity(),
                appId,
                appKey,
                enableAutoRegister,
                new RegistrationCallback() {

                    @Override
                    public void onResult(PluginResult result) {
                        RegFormRet obj = new RegFormRet();
                        if (result.isSuccess()){
                            // The data is cast to RegistrationFormResult. getVerifyOrder must
                            // return a non-null list, because it is converted to an array
                            // unconditionally.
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
                            obj.verifyOrder = verifyOrder.toArray(new String[0]);
                        }
                        else
                        {
                            // On failure, getException() is dereferenced for the message. The
                            // boolean, age and verifyOrder fields keep their defaults (false, 0,
                            // null).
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
                            // Sends an empty string as the payload, because no data accompanies
                            // the shown event.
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
                            // The close code is sent as a decimal string, for example 5 becomes
                            // "5". The callback path receives the raw int instead.
                            UnityMessage.getInstance().sendToUnity("OnRegFormClosed", errorCode + "");
                        }
                    }
                });
    }

    public void performPlatformBinding() {
        bind.performPlatformBinding();
    }

    /**
     * Only forwards the flag to SdkFacade.setAutoRegisterEnabled.
     */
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
        // Bind is reset before Login; this order of the two calls is kept.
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

    public void setGoogleClientID(String clientId) {
        login.setGoogleClientID(clientId);
    }

    public void setRegFormCallback(IRegFormCallback callback){
        // Passing null restores delivery through UnityMessage for the later results of both
        // registration flows.
        this.regFormCallback = callback;
    }

    public void signInPGS() {
        login.signInPGS();
    }

    public boolean supportGuestBackup() {
        return login.supportGuestBackup();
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

    /**
     * The annotated names are the JSON keys used by UnityMessage.toJson and sendToUnity. flag
     * holds the success code or the error code.
     */
    private class VerificationInfo {
        @SerializedName("flag") public int flag;
        @SerializedName("verificationStatus") public int verificationStatus;
        @SerializedName("ageGroup") public String ageGroup;
        @SerializedName("verifySource") public int verifySource;
    }

    /**
     * Mirrors the RegistrationFormResult fields plus the error code and message. errorMsg is null
     * on success and holds the exception message on failure.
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

    /**
     * Data results arrive as JSON strings, the shown event carries no argument, and the closed
     * event carries the raw error code.
     */
    public interface IRegFormCallback {
        void onGetUserVerificationInfo(String message);

        void onRegFormCompleted(String message);

        void onRegFormShown();

        void onRegFormClosed(int errorCode);
    }

    /**
     * Each constant has an explicit int, so the numbers sent are independent of declaration order.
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
