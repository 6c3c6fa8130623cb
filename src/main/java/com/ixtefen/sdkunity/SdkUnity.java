package com.ixtefen.sdkunity;

import social.FacebookUserDataHelper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;
import com.ixtefen.pay.android.PaymentResultHandler;
import com.facebook.FacebookSdk;

/**
 * Bridge between the game and the SDK. Static state such as app ids, the activity and the log
 * flags is shared by all instances. Login, bind and OTP calls are delegated to per-instance
 * helpers.
 */
public class SdkUnity {

    public static String appId;
    public static String appKey;
    public static String pushAppKey;
    private static Activity gameActivity;
    private static boolean logEnabled;
    private static boolean errorLogEnabled;
    private static boolean debugLogEnabled;
    private static boolean sensitiveLogHidden;
    private Login login;

    public SdkUnity() {
        login = new Login(this);
    }

    /**
     * Info logs appear only after both enableDebugLog and SetLog(true, ...) have been called.
     */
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
     * This does not touch debugLogEnabled, so SetLog(true, ...) on its own still leaves info
     * logging off.
     */
    public static void SetLog(boolean flag, boolean errorFlag) {
        logEnabled = flag;
        errorLogEnabled = errorFlag;
    }

    public static boolean ShouldLog() {
        // debugLogEnabled is set only by enableDebugLog and never cleared, so once it is on it
        // stays on for the process.
        return debugLogEnabled && logEnabled;
    }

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
     * The same flag is also passed to SdkFacade.setLogEnabled.
     */
    public static void enableSensitiveLogHiding(boolean enabled) {
        sensitiveLogHidden = enabled;
        SdkFacade.setLogEnabled(enabled);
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
     * Codes 1001 to 4001 go to Login's guest handlers and 4658 goes to the payment handler.
     * Anything unmatched falls through to SdkFacade, so adding a case here takes that code away
     * from SdkFacade.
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
     * 0 selects TEST and 1 selects PRODUCTION. Any other value makes no call and leaves the
     * environment as it was.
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

    public static void setOverrideNewRootUrl(String url) {
        SdkConfig.setApiHostOverride(url);
    }

    public static void setOverrideRootUrl(String url) {
        SdkConfig.setConnectHostOverride(url);
    }

    /**
     * This turns on both the wrapper's info logging, which is still gated by SetLog, and the SDK's
     * debug mode.
     */
    public void enableDebugLog() {
        debugLogEnabled = true;
        Log("open msdk debug log");
        SdkFacade.enableDebugMode();
    }

    public int getLoginRecord() {
        return login.getLoginRecord();
    }

    /**
     * setActivity must be called first, since gameActivity is dereferenced here and passed to
     * SdkFacade.init. SdkFacade.init runs before the app id and key are set. activate true selects
     * PRODUCTION and false selects TEST, the same choice setEnvirment makes with 1 and 0.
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

    public boolean needGuestBackup() {
        return login.needGuestBackup();
    }

    public boolean needGuestMigration() {
        return login.needGuestMigration();
    }

    public void setGoogleClientID(String clientId) {
        login.setGoogleClientID(clientId);
    }

    public boolean supportGuestBackup() {
        return login.supportGuestBackup();
    }

}
