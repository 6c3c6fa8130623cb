// The part of src/main/java/com/zalsabex/sdk/PlatformSdk.java that does not build yet; the built class has
// ResultCallback, recallSession and the Play Games session members (saveToken and requestRecallToken there as
// writeSessionToPgs and readSessionFromPgs). These members go back into that class as their parts come in.
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalsabex.sdk.Session.SessionCallback;
import com.zalsabex.sdk.ndk.ShareRet;
import com.zalsabex.sdk.networking.model.BoundMobileNumberResponse;
import com.zalsabex.sdk.networking.model.GetOTPResponse;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.zalsabex.sdk.networking.model.UnBindMobileNumberResponse;
import com.zalsabex.sdk.networking.model.UpdateMobileNumberResponse;
import com.zalsabex.sdk.networking.model.VerifyOTPResponse;
import com.zalsabex.sdk.plugin.PluginManager;
import com.zalsabex.sdk.plugin.PluginResult;
import com.ixtefen.pay.android.ErrorCode2;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;
import com.vk.sdk.VKSdk;

import java.util.concurrent.ExecutorService;

import account.AccountManager;

import auth.AccessToken;

import callbacks.PluginCallback;

import com.facebook.FacebookSdk;

import facebook.FacebookShareContent;

import gamemessage.GameMessageContent;

import invite.FacebookInvite;

import mobile.MobileBindingApi;

import model.LoginBehavior;
import model.PhotoShareContent;
import model.SessionStatus;

import pay.verify.RequirementController;

import requirementdata.RequirementResult;

import result.PayResult;

import app.storage.AccountSessionCache;
import storage.LoginInfoStore;
import app.storage.TokenCache;
import storage.TokenStore;

import bolts.Task;

import app.tiktok.TiktokSdkInitializer;

import tiktokshare.TikTokShareRequest;

import tracking.TrackingManager;

import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;
import util.Validate;

import vk.VkConfig;
import vk.VkShareContent;

/**
 * Static entry point for the SDK. All state lives in static fields, so the values set here are
 * shared by every caller in the process.
 */
@SuppressWarnings({"SameReturnValue", "squid:S3252"})
public class PlatformSdk {
    // Written by initialize() and read from other threads, hence volatile. It stays null until
    // initialize() runs, so the manifest fallback in getAppId() and getSystemVersion() need
    // initialize() to have run first.
    private static volatile Context appContext;
    // Set by setAppId() or filled by getAppId() once a non-empty id is found, so after the first
    // successful lookup it answers every later getAppId() call directly. It is a plain static
    // field and is not volatile.
    private static String appId;
    // Set by setAppKey() or filled by getAppKey() after a non-empty key is resolved from the
    // manifest or the current session. After that it is returned without any lookup.
    private static String appKey;
    // Only setAppSecret() writes this and only getAppSecret() reads it. There is no manifest or
    // session fallback, so it stays null until it is set explicitly.
    private static String appSecret;

    /**
     * Get the system version
     *
     * @return system version
     */
    public static Integer getSystemVersion() {
        // The version code is read through AccountUtils with the stored application context, so
        // the result depends on initialize() having stored that context first.
        return AccountUtils.getVersionCode(appContext);
    }

    // Returns the application context stored by initialize(), not the context the caller passed
    // in. It is null until initialize() has run.
    public static Context getAppContext() {
        return PlatformSdk.appContext;
    }

    public static String getAppSecret() {
        return PlatformSdk.appSecret;
    }
    // Both session accessors read the AccountSessionCache singleton. logout() clears that cache,
    // so values read after a logout come from the cleared cache.
    public static String getSessionToken() { return AccountSessionCache.getInstance().getSessionToken(); }
    public static String getSessionId() { return AccountSessionCache.getInstance().getSessionId(); }

    /**
     * Try to restore a previous login session
     *
     * @param context current context
     * @return true if can perform login with existing session
     */
    public static boolean tryRestoreSession(final Activity context) {
        // Checks run in a fixed order: app id, app key, stored token, login type, then session
        // status. The first failure returns false, and only full success changes the current
        // session.
        Session session;
        // Get the appId
        final String appId = getAppId();
        // getAppId() may already have filled the static appId from the current session or the
        // manifest, so an empty value here means every source was empty.
        if (TextUtils.isEmpty(appId)) {
            Logger.error("Invalid appId, do you forget to invoke GGPlatform.setAppId() ? ");
            return false;
        }

        // Get the appKey
        final String appKey = getAppKey();
        if (TextUtils.isEmpty(appKey)) {
            Logger.error("Invalid appKey, do you forget to invoke GGPlatform.setAppKey() ? ");
            return false;
        }

        // Load token from storage
        final TokenStore tokenStore = new TokenCache(context);
        // Reads the token from a TokenCache bound to the given activity. A missing token or an
        // empty token string returns false without clearing the store, unlike the login-type
        // failures below.
        final AccessToken tokenFromCache = tokenStore.load();
        if (tokenFromCache == null || TextUtils.isEmpty(tokenFromCache.getToken())) {
            // Does not have a token stored
            return false;
        }

        // Check the loaded token
        int loginType = tokenFromCache.getLoginType();
        // A stored token with login type 0 is kept only when its platform is 4. It is rewritten
        // with login type 4 and saved, so the next load skips this branch. Any other such token is
        // cleared, so it is never tried again.
        if (loginType == 0) {
            // Token without a login type: only platform 4 tokens are migrated
            if (tokenFromCache.getPlatform() != 4) {
                tokenStore.clear();
                return false;
            } else {
                loginType = 4;
                tokenFromCache.setLoginType(4);
                tokenFromCache.setPlatform(4);
                // Worked case: a stored token with loginType 0 and platform 4 is rewritten to
                // loginType 4, platform 4 and saved. The next call then reads loginType 4 and goes
                // straight to fromValue(4).
                tokenStore.save(tokenFromCache);
            }
        }

        // Build the session with the token
        final Session.TokenProvider sessionTokenType = Session.TokenProvider.fromValue(loginType);
        // An unrecognised login type cannot be restored. The token is cleared so later calls fail
        // fast at the load step.
        if (sessionTokenType == null) {
            tokenStore.clear();
            return false;
        }
        // No token store is set on this builder, unlike getActiveSession(), which passes its own.
        // Restored sessions always get LEGACY_ENABLED as their login behavior.
        final Session.SessionBuilder sessionBuilder = new Session.SessionBuilder(context).setAppId(appId).setAppKey(appKey).setLoginBehavior(LoginBehavior.LEGACY_ENABLED);
        // The token provider comes from the possibly migrated login type. The status checked next
        // is whatever build() produced for this token.
        session = sessionBuilder.setTokenProvider(sessionTokenType).build();

        // Check if the session is in a logged in state
        if (session.getStatus() != SessionStatus.TOKEN_AVAILABLE) {
            // Invalid session. Cannot be restored
            return false;
        }

        //
        // Successfully initialized a session with
        // a previously stored token
        //
        setCurrentSession(session);
        // true is returned only after the session has been made current, so a caller can use
        // Session.getCurrentSession() right after a true result.
        return true;
    }

    /**
     * This API is used to request for OTP code
     *
     * @param activity         Current Activity
     * @param email            of the account
     * @param accessToken      of the account
     * @param resultCallback with the result of the request
     */
    public static void requestOtp(
        @NonNull final Activity activity,
        @NonNull final String email,
        final String accessToken,
        @NonNull final ResultCallback<PayResult<GetOTPResponse>> resultCallback) {
        // A straight pass-through with no checks and no thread switch. When and on which thread
        // resultCallback runs is decided by MobileBindingApi.
        MobileBindingApi.requestOtp(activity, email, accessToken, resultCallback);
    }

    // A session matched by request code takes precedence. The current session is used only when
    // none matches, and at most one session receives the result.
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // try to find the matching session
        Session session = Session.findSessionForRequest(requestCode, null);
        if (session != null) {
            // The return stops the fallback, so a session matched by request code gets the result
            // even when it is not the current session.
            session.onActivityResult(activity, requestCode, resultCode, data);
            return;
        }

        // fall back to the current session
        session = Session.getCurrentSession();
        if (session != null) {
            session.onActivityResult(activity, requestCode, resultCode, data);
        } else {
            // With neither a matching nor a current session, the activity result is dropped and
            // only this error line is logged.
            Logger.error("onActivityResult: no available session");
        }
    }

    /**
     * This method is used to check the account's current status.
     *
     * @param activity       the activity
     * @param resultCallback with the result of the API call
     */
    public static void checkAccountState(
            @NonNull final Activity activity,
            final ResultCallback<PayResult<Boolean>> resultCallback) {
        // A pass-through. Both the account-state check and the call to resultCallback are handled
        // by AccountManager.
        AccountManager.checkAccountState(activity, resultCallback);
    }

    /**
     * Used by client to initialize SDK
     *
     * @param context any context; its application context is kept
     */
    public static void initialize(Context context) {
        // Only the application context is held statically, so no Activity is retained. It must be
        // set before the Logger, tracking and third-party SDK calls below, which all read it.
        PlatformSdk.appContext = context.getApplicationContext();
        // Logger is given the application context stored just above, not the context argument.
        Logger.init(appContext);

        // Tracking starts before any third-party SDK is set up, so it is already in place while
        // they initialize.
        TrackingManager.init(appContext);

        // One background executor is shared by the Facebook SDK and the Twitter SDK.
        final ExecutorService executor = Task.BACKGROUND_EXECUTOR;
        // Task.BACKGROUND_EXECUTOR is shared, so Facebook SDK work runs on the same pool that
        // Twitter is given below.
        FacebookSdk.setExecutor(executor);

        // The VK id is read from the application context, and the check below depends on its
        // value.
        final int vid = VkConfig.getAppId(PlatformSdk.appContext);
        // -1 means no VK app id is configured, and VK is not initialized in that case.
        if (vid != -1) {
            // VK is set up with the stored application context, the id just read and the fixed API
            // string passed as is.
            VKSdk.customInitialize(PlatformSdk.appContext, vid, "5.131");
        }

        // The Twitter key and secret are read through AccountUtils from the application context.
        // The debug flag copies SdkConfig.testMode as it is at this moment, so changing testMode
        // later does not reach Twitter.
        final TwitterConfig.Builder builder = new TwitterConfig.Builder(PlatformSdk.appContext)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(AccountUtils.getTwitterKey(PlatformSdk.appContext), AccountUtils.getTwitterSecret(PlatformSdk.appContext)))
                .executorService(executor)
                .debug(SdkConfig.testMode);
        // Builds the config assembled above and hands it to Twitter.initialize().
        Twitter.initialize(builder.build());

        //start Tiktok sdk Initialization
        TiktokSdkInitializer.initialize(context);
    }

    /*-------------------------  Session Management-----------------------*/
    /**
     * Set currently active session.
     */
    public static void setCurrentSession(Session session) {
        // A thin delegate to Session. tryRestoreSession() sets the current session through this
        // method, while handleNdkAuthError() and logout() call Session directly.
        Session.setCurrentSession(session);
    }

    /**
     * Save the given session.
     */
    public static void saveSession(Session session) {
        // Delegates to Session. What is persisted, and where, is decided by Session.saveSession().
        Session.saveSession(session);
    }

    /**
     * Clear the given session.
     */
    public static void clearSession(Session session) {
        // Delegates to Session. logout() calls Session.clearSession(null) directly to drop the
        // current session.
        Session.clearSession(session);
    }

    // Writes the session that getActiveSession() returns first while it is TOKEN_AVAILABLE.
    // Passing null makes the next getActiveSession() rebuild from storage.
    public static void setCachedSession(Session session) {
        Session.setCachedSession(session);
    }

    // Fixes the plugin result type to ShareRet. shareUrl() converts the plugin's PluginResult into
    // a ShareRet before calling a callback of this type.
    public interface ShareCallback extends PluginCallback<ShareRet> {
    }

    // Returns null only so it can be used as the value-returning lambda given to Task.call.
    private static Object logoutInternal() throws Exception {
        // Dismisses whatever RequirementController is showing. logoutAsync() runs it on the UI
        // thread executor.
        RequirementController.dismiss();
        return null;
    }

    // Returns null so it can serve as the Task.call lambda in requestRequirement(). The callback
    // is a raw ResultCallback, so its generic type is not checked on this path.
    private static Object runRequirementFlow(@NonNull Activity activity, @NonNull String accessToken, @NonNull String sessionKey, @NonNull ResultCallback callback) throws Exception {
        // The result reaches callback through RequirementController. This method only starts the
        // flow.
        RequirementController.startRequirementFlow(activity, accessToken, sessionKey, callback);
        return null;
    }

    /*-------------------------  Public Platform API-----------------------*/

    /**
     * Helper Login function
     *
     * @param activity Current Activity
     * @param callback Login Callback
     */
    public static void login(Activity activity, SessionCallback callback) {
        // The callback is validated here, before the network check, so a null callback fails at
        // call time even when offline.
        Session.SessionCallback wrappedCallback = wrapCallback(activity, callback);

        // When offline, the current session is closed with NETWORK_EXCEPTION and reported through
        // the wrapper. If ErrorCode2 treats that code as retryable, a retry runs instead of the
        // caller's callback. With no current session, the callback is never invoked.
        if (!AccountUtils.isNetworkAvailable(activity)) {
            Session session = Session.getCurrentSession();
            if (session != null) {
                session.setStatus(SessionStatus.CLOSED_WITH_ERROR, ErrorCode2.NETWORK_EXCEPTION.getCode());
                wrappedCallback.onSessionProcessed(session, null);
            }
            return;
        }
        // When online, the retrying wrapper goes to Session.login(), so a real login attempt that
        // fails with a retryable code is also retried once through retryNdkAuth().
        Session.login(activity, wrappedCallback);
    }

    /**
     * Takes an email and an OTP (OneTimePin) and checks for validity of the
     * OTP code
     *
     * @param activity       Current Activity
     * @param email          of the account
     * @param otpCode        OTP code that user enters
     * @param resultCallback with the result of the verification
     */
    public static void verifyOtpCode(
            @NonNull final Activity activity,
            @NonNull final String email,
            @NonNull final String otpCode,
            @NonNull final ResultCallback<PayResult<VerifyOTPResponse>> resultCallback) {
        // A pass-through to MobileBindingApi. The OTP is checked there, not here.
        MobileBindingApi.verifyOtpCode(activity, email, otpCode, resultCallback);
    }

    /**
     * This is used to retrieve the bound mobile number
     *
     * @param activity       Current Activity
     * @param resultCallback with the result of the request
     */
    public static void getBoundMobileNumber(
            @NonNull final Activity activity,
            @NonNull final ResultCallback<PayResult<BoundMobileNumberResponse>> resultCallback) {
        // A pass-through. Whether an account context is needed to look up the number is up to
        // MobileBindingApi.
        MobileBindingApi.getBoundMobileNumber(activity, resultCallback);
    }

    /**
     * This is used to request requirement
     *
     * @param activity       Current Activity
     * @param resultCallback with the result of the request
     */
    public static void requestRequirement(
            @NonNull final Activity activity,
            final String accessToken,
            final String sessionKey,
            @NonNull final ResultCallback<PayResult<RequirementResult>> resultCallback) {
        // The requirement flow is started on the UI thread executor, not on the calling thread.
        Task.call(
                () -> runRequirementFlow(activity, accessToken, sessionKey, resultCallback),
                Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Updates the bound mobile number
     *
     * @param activity       Current Activity
     * @param email          of the user
     * @param accessToken    of the user
     * @param resultCallback with the result of the update call
     */
    public static void updateMobileNumber(
            @NonNull final Activity activity,
            @NonNull final String email,
            @NonNull final String accessToken,
            @NonNull final ResultCallback<PayResult<UpdateMobileNumberResponse>> resultCallback) {
        // A pass-through with the same argument order: activity, email, accessToken, callback.
        MobileBindingApi.updateMobileNumber(activity, email, accessToken, resultCallback);
    }

    /**
     * Unbinds the associated mobile number to the account
     *
     * @param activity       Current Activity
     * @param username       of the user
     * @param password       password of the user
     * @param resultCallback with the result of the unbind call
     */
    public static void unbindMobileNumber(
            @NonNull final Activity activity,
            @NonNull final String username,
            @NonNull final String password,
            @NonNull final ResultCallback<PayResult<UnBindMobileNumberResponse>> resultCallback) {
        // A pass-through. The username and password go to MobileBindingApi as given.
        MobileBindingApi.unbindMobileNumber(activity, username, password, resultCallback);
    }

    /**
     * Runs {@link RequirementController#dismiss()} on the task executor
     */
    public static void logoutAsync() {
        // RequirementController.dismiss() runs on the UI thread executor.
        Task.call(
                () -> logoutInternal(),
                Task.UI_THREAD_EXECUTOR
        );
    }

    /**
     * Logs the user out of the system
     */
    public static String logout(Context context) {
        // Works on the saved session from Session.getSavedSession(), not on the current session,
        // so an unsaved current session only goes away through resetSession().
        Session session = Session.getSavedSession();
        if (session != null) {
            // The old store is cleared before the current session is dropped. The access token
            // still held in memory is then saved into a fresh TokenCache, which becomes the
            // session's store as it is set current again.
            session.getTokenStore().clear();

            // Remove the current session
            Session.clearSession(null);

            // The new TokenCache is bound to the context passed to logout(), and it replaces the
            // store that was just cleared.
            final TokenStore tokenStore = new TokenCache(context);

            session.setTokenStore(tokenStore);
            Session.setCurrentSession(session);

            // The token is saved after the session has been made current again, so the restored
            // current session and its new store hold the same access token.
            tokenStore.save(session.getAccessToken());
        } else {
            // No saved session: reset the session state
            Session.resetSession();
        }

        // The session-token cache is cleared in both branches, so getSessionToken() and
        // getSessionId() no longer return the values they held before logout.
        AccountSessionCache.getInstance().clear();
        // Login info is read after everything is cleared. LoginInfoStore is never touched by
        // logout(), so the caller gets that stored info back.
        return LoginInfoStore.getInstance(context).getLoginInfo();
    }

    // The cached session is returned only while it is TOKEN_AVAILABLE. Otherwise the cache is
    // emptied first, so any failure below leaves no cached session. This method never changes the
    // current session.
    public static Session getActiveSession() {
        Session session;

        // A cached session is reused only while it is TOKEN_AVAILABLE. That lets repeated calls
        // skip storage after one successful rebuild.
        session = Session.getCachedSession();
        if (session != null && session.getStatus() == SessionStatus.TOKEN_AVAILABLE) {
            return session;
        }
        Session.setCachedSession(null);

        // Get the appId
        final String appId = getAppId();
        if (TextUtils.isEmpty(appId)) {
            Logger.error("Invalid appId, do you forget to invoke GGPlatform.setAppId() ? ");
            return null;
        }

        // Get the appKey
        final String appKey = getAppKey();
        if (TextUtils.isEmpty(appKey)) {
            Logger.error("Invalid appKey, do you forget to invoke GGPlatform.setAppKey() ? ");
            return null;
        }

        // Load token from storage
        final TokenStore tokenStore = TokenCache.createAccountSecurityVerifierToken();
        // This store comes from TokenCache.createAccountSecurityVerifierToken(), not from a
        // context-bound TokenCache as in tryRestoreSession(). The token must also pass isValid(),
        // not just be non-empty.
        final AccessToken tokenFromCache = tokenStore.load();
        // A missing or invalid token returns null without clearing the store, so the next call
        // loads and checks it again.
        if (tokenFromCache == null || !tokenFromCache.isValid()) {
            // Does not have a token stored
            return null;
        }

        // Check the loaded token
        final int loginType = tokenFromCache.getLoginType();
        // Login type 0 is not migrated here as it is in tryRestoreSession(). The value goes
        // straight to fromValue(), and if that finds no provider the store is cleared.
        final Session.TokenProvider sessionTokenType = Session.TokenProvider.fromValue(loginType);
        if (sessionTokenType == null) {
            tokenStore.clear();
            return null;
        }

        // The builder has no context, but it is given the store that was just loaded. The rebuilt
        // session therefore reads and writes the same token store that passed isValid().
        final Session.SessionBuilder sessionBuilder = new Session.SessionBuilder().setAppId(appId).setAppKey(appKey).setTokenStore(tokenStore).setLoginBehavior(LoginBehavior.LEGACY_ENABLED);
        session = sessionBuilder.setTokenProvider(sessionTokenType).build();

        // Check if the session is in a logged in state
        if (session.getStatus() != SessionStatus.TOKEN_AVAILABLE) {
            // Invalid session. Cannot be restored
            return null;
        }
        // Cached only on success, so null results leave the cache empty, as it was set above. The
        // current session is left unchanged.
        Session.setCachedSession(session);
        return session;
    }

    /**
     * Refreshes the login
     *
     * @param activity Current App Activity
     * @param callback Session Callback
     */
    public static void refreshLogin(Activity activity, SessionCallback callback) {
        // A refresh never retries automatically; errors go straight to the caller.
        Session.refreshLogin(activity, wrapCallbackWithoutRetry(activity, callback));
    }

    /**
     * Helper Login function
     *
     * @param activity Current Activity
     * @param callback Login Callback
     */
    public static void loginNormal(Activity activity, SessionCallback callback) {
        final Session.SessionCallback wrappedCallback;

        // Validation happens at wrap time, so a null callback throws before Session.startLogin()
        // is reached.
        wrappedCallback = wrapCallbackWithoutRetry(activity, callback);
        // Uses the login mode string "normal". Errors reach the callback directly because this
        // wrapper never retries.
        Session.startLogin(activity, "normal", wrappedCallback);
    }

    /**
     * Helper Login function
     *
     * @param activity Current Activity
     * @param callback Login Callback
     */
    public static void loginAccountSwap(Activity activity, SessionCallback callback) {
        final Session.SessionCallback wrappedCallback;

        // The same no-retry wrapper as loginNormal(), so a failed account swap is not retried
        // here.
        wrappedCallback = wrapCallbackWithoutRetry(activity, callback);
        // Starts an account swap with the mode string "account_swap" instead of a normal login.
        Session.startAccountSwap(activity, "account_swap", wrappedCallback);
    }

    //This is for NDK Login, it retries on retryable errors
    private static Session.SessionCallback wrapCallback(Activity activity,
                                                        SessionCallback callback) {
        // Fails on a null callback when wrapping, rather than later when the session completes.
        Validate.notNull(callback, "Session Callback to be wrapped cannot be null");
        // Passes shouldRetry true. This is the only wrapper that can send a failed session to
        // retryNdkAuth().
        return wrapSessionCallback(activity, callback, true);
    }

    //This is for normal login or account swap, it will not retry
    private static Session.SessionCallback wrapCallbackWithoutRetry(Activity activity,
                                                                    SessionCallback callback) {
        Validate.notNull(callback, "Session Callback to be wrapped cannot be null");
        // Passes shouldRetry false, so every status, including retryable errors, goes straight to
        // the caller.
        return wrapSessionCallback(activity, callback, false);
    }

    private static Session.SessionCallback wrapSessionCallback(Activity activity,
                                                               SessionCallback callback,
                                                               boolean shouldRetry) {
        // Checked again here, so every path that builds the wrapper rejects a null callback at
        // wrap time.
        Validate.notNull(callback, "Session Callback to be wrapped cannot be null");
        // The anonymous callback captures activity, callback and shouldRetry. Each wrapper keeps
        // the values from the call that created it.
        return new Session.SessionCallback() {
            @Override
            public void onSessionProcessed(Session session, Exception exception) {
                // With a null session there is no status or error code to test, so the exception
                // goes straight to the caller without a retry.
                if (session != null) {
                    // Only CLOSED_WITH_ERROR and INSPECTION_WITH_ERROR with a retryable error code
                    // are retried, and only when shouldRetry is set. In that case the caller's
                    // callback is not called here. The retry receives the unwrapped callback, so a
                    // second failure reaches the caller without another retry from this wrapper.
                    switch (session.getStatus()) {
                        case CLOSED_WITH_ERROR:
                        case INSPECTION_WITH_ERROR:
                            // Example: shouldRetry is true, the status is INSPECTION_WITH_ERROR
                            // and the code is retryable, so retryNdkAuth() runs and the caller is
                            // not called now. The same status with a non-retryable code breaks out
                            // and reaches the caller.
                            if (ErrorCode2.isRetryable(session.getErrorCode()) && shouldRetry) {
                                retryNdkAuth(activity, session, callback);
                                return;
                            }
                            break;
                    }
                    // Reached for every status other than the two error states, and for those
                    // states when no retry happens. The exception is passed on unchanged.
                    callback.onSessionProcessed(session, exception);
                } else {
                    callback.onSessionProcessed(null, exception);
                }
            }
        };
    }

    // A package-private entry that only forwards to handleNdkAuthError(), so code in the package
    // can start the same rebuild-and-retry as the wrapper.
    static void retryNdkAuth(Activity activity, Session session, SessionCallback callback) {
        handleNdkAuthError(activity, session, callback);
    }

    /**
     * Rebuilds the session from the failed one and retries the login.
     */
    private static void handleNdkAuthError(Activity activity, Session session,
                                           SessionCallback callback) {
        // Logs the failed status before the rebuild. getStatus() is read without a null check, so
        // a session with a status is expected here.
        Logger.debug(
            "ndk_login_auth_callback error %s", session.getStatus().toString());

        Session.SessionBuilder builder;
        // The new builder is bound to the activity. App key, login behavior, app id, token
        // provider and login options are copied from the failed session, while its status and
        // error code are not.
        builder = new Session.SessionBuilder(activity);
        builder.setAppKey(session.getAppKey()).setLoginBehavior(session.getLoginBehavior()).setAppId(session.getAppId())
            .setTokenProvider(session.getTokenProvider())
            .setLoginOptions(session.getLoginOptions());
        // The rebuilt session starts from the copied settings only, so the failed session's error
        // state does not carry over.
        Session newSession = builder.build();

        // The new session must be current before retryLogin() runs, so the retry works on it and
        // not on the failed one.
        Session.setCurrentSession(newSession);
        // The failed session's retry request is reused, and callback is the caller's unwrapped
        // callback. A second failure therefore goes straight to the caller.
        Session.retryLogin(activity, callback,
            session.getRetryRequest());
    }

    /*-------------------------  Public Platform API-----------------------*/

    /**
     * Social Plugin's Helper functions
     */
    public static boolean isAppInstalled(Context context, int platform) {
        // Each supported code maps to fixed package names. Code 1 accepts either of two packages,
        // the other listed codes check one package, and any other code returns false.
        String packageName = null;

        switch (platform) {
            case 1:
                // The || stops early, so the second package is checked only when the first is not
                // installed.
                boolean result1 = AccountUtils.isAppInstalled("com.ixtefen.gas", context)
                    || AccountUtils.isAppInstalled("com.ixtefen.gaslite", context);
                return result1;
            case 3:
                packageName = "com.facebook.katana";
                break;
            case 11:
                packageName = "com.twitter.android";
                break;
            case 5:
                packageName = "com.vkontakte.android";
                break;
            case 6:
                packageName = "jp.naver.line.android";
                break;
            default:
                return false;
        }

        // Reached only for the single-package codes; packageName is never null here because the
        // default case has already returned.
        final boolean result = AccountUtils.isAppInstalled(packageName, context);
        return result;
    }

    // For code 1, the first package's version is preferred and the second package is the fallback.
    // Unknown codes return 0.
    public static int getAppInstalledVersion(Activity context, int platform) {
        String packageName = null;

        switch (platform) {
            case 1:
                // If the first package is installed, its version is returned at once. Otherwise
                // the second package is queried below without checking that it is installed.
                if (AccountUtils.isAppInstalled("com.ixtefen.gas", context)) {
                    return AccountUtils.getInstalledVersion(context, "com.ixtefen.gas");
                } else {
                    packageName = "com.ixtefen.gaslite";
                }
                break;
            case 3:
                packageName = "com.facebook.katana";
                break;
            case 11:
                packageName = "com.twitter.android";
                break;
            case 5:
                packageName = "com.vkontakte.android";
                break;
            case 6:
                packageName = "jp.naver.line.android";
                break;
            default:
                return 0;
        }

        return AccountUtils.getInstalledVersion(context, packageName);
    }

    /**
     * Turns on SDK logging.
     */
    public static void enableLogging() {
        // Only switches the flag in SdkConfig. Whatever reads that flag decides what gets logged.
        SdkConfig.setLoggingEnabled(true);
    }

    public static String getSdkVersion() {
        // A fixed literal that is returned as is.
        return "4.0.19P9";
    }

    public static void setAppId(String appId) {
        // Setting null or an empty string makes getAppId() run its session and manifest lookup
        // again on the next call.
        PlatformSdk.appId = appId;
    }

    // Lookup order is explicit value, then current session, then manifest. A non-empty result is
    // stored via setAppId so later calls return at once. An empty result is not stored, so the
    // lookup repeats on every call.
    public static String getAppId() {
        // Example: appId is null and the current session has id "123". The session value is used,
        // stored through setAppId(), and the next call returns "123" from this early check.
        String tempAppId = PlatformSdk.appId;
        if (!TextUtils.isEmpty(tempAppId)) {
            return tempAppId;
        }

        Session session = Session.getCurrentSession();
        if (session != null) {
            tempAppId = session.getAppId();
        }
        if (TextUtils.isEmpty(tempAppId)) {
            // The manifest lookup uses appContext, so before initialize() it is handed a null
            // context.
            tempAppId = AccountUtils.resolveAppId(appContext);
        }
        if (!TextUtils.isEmpty(tempAppId)) {
            setAppId(tempAppId);
        }

        return tempAppId;
    }

    public static void setAppKey(String appKey) {
        // Overwrites any key that getAppKey() cached earlier. An empty value sends the next
        // getAppKey() back through the manifest and session lookup.
        PlatformSdk.appKey = appKey;
    }

    // The order differs from getAppId(): explicit value, then the manifest key, then current
    // session. A non-empty result is stored for later calls.
    public static String getAppKey() {
        String tempAppKey = PlatformSdk.appKey;
        if (TextUtils.isEmpty(tempAppKey)) {
            // The manifest comes before the session here, the reverse of getAppId(). A key in the
            // manifest wins over the current session's key.
            tempAppKey = AccountUtils.getAppKeyFromManifest(appContext);
        }
        if (TextUtils.isEmpty(tempAppKey)) {
            Session session = Session.getCurrentSession();
            if (session != null) {
                tempAppKey = session.getAppKey();
            }
        }
        if (!TextUtils.isEmpty(tempAppKey)) {
            // Stored only when non-empty, so a failed lookup repeats on every call.
            setAppKey(tempAppKey);
        }
        return tempAppKey;
    }

    public static void setAppSecret(String appSecret) {
        // Overwrites the secret with no checks. getAppSecret() returns exactly what was last set.
        PlatformSdk.appSecret = appSecret;
    }

    // Only sets the SDK environment in SdkConfig. Nothing else is registered.
    public static void setAuthListener(SdkConfig.Environment environment) {
        SdkConfig.setEnvironment(environment);
    }

    /**
     * This is a method to check if Link Signal is successful or not
     *
     * @param activity       the activity
     * @param resultCallback with the result of the API call
     */
    public static void checkAccountLink(@NonNull final Activity activity,
                                        final ResultCallback<PayResult<Boolean>> resultCallback) {
        // A pass-through. AccountManager checks the link state and calls resultCallback.
        AccountManager.checkAccountLink(activity, resultCallback);
    }

    /**
     * @category Social Plugin Utils
     */
    public static void shareToFacebook(Activity activity, FacebookShareContent data, PluginCallback<PluginResult> callback) {
        // Each share method sends its content to PluginManager under a fixed action key, and that
        // key selects the plugin that handles it.
        PluginManager.getInstance().execute(activity, "facebook.share", data, callback);
    }

    public static void sendFacebookGameMessage(Activity activity, String message, String data, String title, String actionType, PluginCallback<PluginResult> callback) {
        // The builder puts the five strings into one GameMessageContent, which is sent under the
        // "facebook.game.message" action.
        GameMessageContent shareContents = new GameMessageContent.Builder().setMessage(message).setData(data).setTitle(title).setActionType(actionType).build();
        PluginManager.getInstance().execute(activity, "facebook.game.message", shareContents, callback);
    }

    public static void shareFacebookFallback(Activity activity, FacebookShareContent shareContents, PluginCallback callback) {
        // Takes a raw PluginCallback, so the result type is not checked on this fallback path.
        PluginManager.getInstance().execute(activity, "facebook.share.fallback", shareContents, callback);
    }

    public static void inviteFacebookFriends(Activity activity, String message, String title, PluginCallback callback) {
        // Anonymous subclass whose instance initializer fills the fields from the captured
        // arguments.
        FacebookInvite.Content content = new FacebookInvite.Content() {
            {
                // These assignments run as the anonymous subclass is built, copying the method's
                // arguments into the content fields.
                messageText = message;
                titleText = title;
            }
        };

        // The anonymous content instance is sent as is under the "facebook.invite" action.
        PluginManager.getInstance().execute(activity, "facebook.invite", content, callback);
    }

    public static void shareToTikTok(Activity activity, TikTokShareRequest shareReq, PluginCallback<PluginResult> callback) {
        // The TikTok request object is forwarded unchanged under the "tiktok.share" action.
        PluginManager.getInstance().execute(activity, "tiktok.share", shareReq, callback);
    }

    public static void shareToVk(Activity activity, VkShareContent data, PluginCallback<PluginResult> callback) {
        // The VK content is forwarded unchanged under the "vk.share" action.
        PluginManager.getInstance().execute(activity, "vk.share", data, callback);
    }

    // Executes only when the current session's token provider is GARENA. Otherwise nothing runs
    // and the callback is never invoked. A current session must exist.
    public static void shareText(Activity activity, ShareContent data, PluginCallback callback) {
        final ShareContent content = data;
        final Session session = Session.getCurrentSession();
        // getTokenProvider() is read without a null check on session, and enum identity decides
        // whether the share runs.
        if (session.getTokenProvider() == Session.TokenProvider.GARENA) {
            PluginManager.getInstance().execute(activity, "gas.share.text", content, callback);
        }
    }

    public static void shareUrl(Activity activity, int shareType, String title, String subTitle, String url, String previewUrl, String image, String data, ShareCallback callback) {
        // Copied into a final local so the anonymous plugin callback below can call it.
        final ShareCallback shareCallback = callback;
        // The current session's app id must be a numeric string. Otherwise Integer.parseInt throws
        // NumberFormatException before anything is shared.
        final int appid = Integer.parseInt(Session.getCurrentSession().getAppId());

        // The web version is read from the current session on its own call, separately from the
        // app id above.
        int webVersion = Session.getCurrentSession().getWebVersion();

        // Only web version 1 is shared. For any other value the callback is never invoked, and
        // only a debug line is logged.
        if (webVersion == 1) {
            // Arguments are remapped: title becomes the message, url the description, and subTitle
            // the title.
            ShareContent content = new ShareContent.ShareContentBuilder(appid)
                .setType(shareType)
                .setImageUrl(image)
                .setMessage(title)
                .setDescription(url)
                .setTitle(subTitle)
                .build();
            // The caller's ShareCallback is not given to the plugin directly. This adapter
            // receives the plugin result and turns it into a ShareRet first.
            PluginManager.getInstance().execute(activity, "gas.share.url", content, new PluginCallback<Object>() {

                @Override
                public void onPluginResult(Object result) {
                    // The plugin result is converted to a ShareRet with platform 1, copying flag
                    // and message as desc.
                    PluginResult r = (PluginResult) result;
                    ShareRet ret = new ShareRet();
                    ret.platform = 1;
                    ret.flag = r.flag;
                    ret.desc = r.message;
                    // The caller receives the converted ShareRet, never the raw PluginResult,
                    // which matches the ShareCallback result type.
                    shareCallback.onPluginResult(ret);
                }

            });
        } else {
            Logger.debug("Unsupported Platform Chosen");
        }
    }

    public static void sharePhoto(Activity activity, PhotoShareContent data, PluginCallback callback) {
        PhotoShareContent content = data;
        Session session = Session.getCurrentSession();
        // Like shareText(), this runs only when the current session's provider is GARENA, here
        // under the "gas.share.photo" action. For any other provider the callback is not invoked.
        if (session.getTokenProvider() == Session.TokenProvider.GARENA) {
            PluginManager.getInstance().execute(activity, "gas.share.photo", content, callback);
        }
    }

}
