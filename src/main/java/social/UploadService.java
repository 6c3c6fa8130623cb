/*
 * Answers app-based logins and turns a recalled token into the active session. The five login
 * methods pass a platform name to loginWithPlatform, which replies at once through the callback;
 * recallSession saves the token to a token cache, builds a session around that cache and starts
 * it.
 */
package social;

import android.app.Activity;

import com.zalsabex.sdk.LoginMode;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.cache.TokenCache;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.plugin.PluginResult;
import com.ixtefen.pay.android.ErrorCode2;

import errors.AuthException;
import token.AccessToken2;

/**
 * Logins that go through another platform's app, and the session made from a recalled token.
 */
public final class UploadService {
    private UploadService() {
    }

    public static void loginWithGarenaApp(Activity activity, SdkFacade.PluginCallback callback) {
        loginWithPlatform(activity, "garena", false, callback);
    }

    public static void loginWithFacebookApp(Activity activity, SdkFacade.PluginCallback callback) {
        // Facebook is the only platform passed with the boolean set to true.
        loginWithPlatform(activity, "facebook", true, callback);
    }

    public static void loginWithTwitterApp(Activity activity, SdkFacade.PluginCallback callback) {
        loginWithPlatform(activity, "twitter", false, callback);
    }

    public static void loginWithTiktokApp(Activity activity, SdkFacade.PluginCallback callback) {
        loginWithPlatform(activity, "tiktok", false, callback);
    }

    public static void loginWithLineApp(Activity activity, SdkFacade.PluginCallback callback) {
        loginWithPlatform(activity, "line", false, callback);
    }

    /** No platform app is reachable here: the call is answered with APP_NOT_INSTALLED. */
    public static void loginWithPlatform(Activity activity, String platform, boolean fb, SdkFacade.PluginCallback callback) {
        // This result is com.zalsabex.sdk.plugin.PluginResult, a different class from
        // plugin.PluginResult, filled through its public fields.
        PluginResult result = new PluginResult();
        result.flag = ErrorCode2.APP_NOT_INSTALLED.getCode();
        result.status = -1;
        result.source = platform;
        result.message = ErrorCode2.APP_NOT_INSTALLED.getMessage();
        // The callback runs on the caller's thread before this method returns.
        callback.onPluginResult(result);
    }

    /** Makes the recalled token the active session's and opens it. */
    public static void recallSession(Activity activity, RecallToken recallToken, Session.SessionCallback callback) {
        Session.UserType userType = Session.UserType.fromValue(recallToken.getLoginPlatform());
        // An unknown login platform stops here with ERROR_IN_PARAMS, before anything is stored.
        if (userType == null) {
            callback.onSessionProcessed(null, new AuthException(ErrorCode2.ERROR_IN_PARAMS));
            return;
        }
        // The login type is the user type's value and the platform is the recall token's original
        // platform.
        AccessToken2 token = new AccessToken2(recallToken.getAccessToken(), userType.getValue(), recallToken.getOriginalPlatform());
        token.setOpenId(recallToken.getOpenId());
        token.setPrimaryPlatform(recallToken.getPrimaryPlatform());
        // Expiry values up to Integer.MAX_VALUE pass the int narrowing unchanged.
        token.setExpiryTime((int) recallToken.getExpiryTime());
        TokenCache store = new TokenCache(activity);
        // The token is stored before the cache is given to the session, so the cache already holds
        // it when the session is built and started.
        store.saveToken(token);
        Session session = new Session.Builder(activity)
                .setAppId(SdkFacade.getAppId())
                .setAppKey(SdkFacade.getAppKey())
                .setLoginMode(LoginMode.LEGACY_ENABLED)
                .setUserType(userType)
                .setCredentialStore(store)
                .build();
        Session.setActive(session);
        Session.start(activity, callback);
    }
}
