/*
 * Static front door of the SDK: it holds the application context, the app id and key, and the last
 * error text, and hands login, registration, dialogs and sharing to ZalsabexSdk, AccountFlows,
 * SocialDialogs and PluginRegistry. initialize must run first, because getAppContext,
 * getDeviceType and the id and key lookups read appContext. tryRestoreSession and createSession
 * rebuild a session from cached credentials and install it only when its state is TOKEN_AVAILABLE.
 * Login listeners are wrapped by createGuardedCallback, which on the ensureNetworkAndLogin path
 * turns retryable failures into a rebuilt session and a retryLogin call. The guest bind path
 * chains an optional token login, then bindCredentials, then exchangeGuestToken, and each failure
 * branch sets CLOSED_WITH_BIND_FAIL before calling the listener with a null error.
 */
package com.zalsabex.sdk;

import model.Credentials;
import model.SdkResults;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalsabex.sdk.account.AccountFlows;
import com.zalsabex.sdk.cache.AccountCache;
import com.zalsabex.sdk.cache.KeyValueCache;
import com.zalsabex.sdk.cache.ProfileCache;
import com.zalsabex.sdk.cache.TokenCache;
import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.helper.Preconditions;
import com.zalsabex.sdk.helper.ResponseUtils;
import com.zalsabex.sdk.networking.NetworkManager;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.networking.service.AuthApi;
import com.zalsabex.sdk.plugin.GasShareResult;
import com.zalsabex.sdk.plugin.PluginCallback;
import com.zalsabex.sdk.plugin.PluginRegistry;
import com.zalsabex.sdk.plugin.impl.fb.FacebookPlugin;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokSdkConfig;
import com.zalsabex.sdk.registration.RegistrationCallback;
import com.zalsabex.sdk.registration.RegistrationFlow;
import com.facebook.FacebookSdk;
import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.pay.android.ErrorCode2;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import dialogs.SocialDialogs;
import fbmessage.GameMessage;
import fbshare.FacebookShareContent;
import login.LoginType;
import sdkdata.ShareResult;
import bolts.Task;
import vk.VkConfig;
import vk.VkShareContent;
import vksdk.VkSdk;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class GameSdk {

    /**
     * Holds the application context, not the Activity passed to initialize. It stays null until
     * initialize runs. volatile makes the write in initialize visible to other threads.
     */
    private static volatile Context appContext;

    /**
     * appId and appKey are filled by their setters or by the getters on the first non-empty
     * lookup. lastError is only written by setLastError.
     */
    private static String appId;
    private static String appKey;
    private static String lastError;

    /**
     * Every path ends in exactly one listener.onSessionProcessed call with the current session and
     * a null error. Success leaves the state as bindCredentials set it, and each failure sets
     * CLOSED_WITH_BIND_FAIL first. When the token store already holds a token, it goes straight to
     * bindAccessToken. Otherwise it first logs in with the uid and secret cached in ProfileCache.
     */
    private static void bindCurrentPlatformWithGuest(final ZalsabexSdk.SessionListener listener) {
        Logger.info("bindCurrentPlatformWithGuest");

        final ZalsabexSdk session = ZalsabexSdk.getCurrent();

        // Only a non-guest session whose state is TOKEN_AVAILABLE may be bound. Anything else
        // fails at once, without a network call.
        if (session.getAccountType() == ZalsabexSdk.AccountType.GUEST || session.getSessionState() != SessionState.TOKEN_AVAILABLE) {
            closeSessionWithBindFail();
            listener.onSessionProcessed(ZalsabexSdk.getCurrent(), null);
            return;
        }

        // The session's own credentials supply the first open id that bindAccessToken sends to
        // exchangeGuestToken.
        final Credentials guestCredential = session.getCredentials();

        final Credentials targetCredential = session.getTokenStore().getToken();
        String loginPlatformUid = ProfileCache.getInstance(getAppContext()).getUid();
        String loginPlatformSecret = ProfileCache.getInstance(getAppContext()).getSecret();

        // This check comes before the stored-token check, so an empty cached uid fails the bind
        // even when a stored token exists.
        if (TextUtils.isEmpty(loginPlatformUid)) {
            closeSessionWithBindFail();
            listener.onSessionProcessed(ZalsabexSdk.getCurrent(), null);
            return;
        }

        if (targetCredential == null) {
            // The reply arrives later in this lambda. Every branch inside it must still call the
            // listener, because nothing else reports the outcome.
            AuthApi.loginWithUid(loginPlatformUid, loginPlatformSecret, LoginType.TOKEN, session.getAppId(), result -> {
                if (ResponseUtils.isError(result)) {
                    closeSessionWithBindFail();
                    listener.onSessionProcessed(ZalsabexSdk.getCurrent(), null);
                    return;
                }

                try {
                    JSONObject data = result.optJSONObject("data");

                    if (data == null) {
                        closeSessionWithBindFail();
                        listener.onSessionProcessed(ZalsabexSdk.getCurrent(), null);
                        return;
                    }
                    // A reply with open_id counts as a grant. access_token, refresh_token and
                    // expiry_time must all be present, because getString and getInt throw
                    // JSONException when a key is missing, and the catch below turns that into a
                    // bind failure. The parsed credentials go into the session's token store
                    // before the bind starts.
                    if (data.has("open_id")) {
                        String accessToken = data.getString("access_token");
                        String refreshToken = data.getString("refresh_token");
                        int expiresIn = data.getInt("expiry_time");
                        Credentials parsedResult = new Credentials(accessToken, 4, 4);
                        parsedResult.parseFromJson(data);
                        parsedResult.setRefreshToken(refreshToken);
                        parsedResult.setExpiryTime(expiresIn);
                        session.getTokenStore().putToken(parsedResult);
                        bindAccessToken(guestCredential, parsedResult, listener);
                    } else if (data.has("error")) {
                        Logger.warn("grand token result: " + data);
                        String errorType = data.optString("error");
                        switch (errorType) {
                            case "error_account_swapped":
                                ZalsabexSdk currentSession = ZalsabexSdk.getCurrent();
                                if (currentSession != null) {
                                    currentSession.setErrorCode(ErrorCode2.ACCOUNT_SECURITY_ALREADY_SWAPPED.getCode());
                                }
                                break;
                            case "auth_error":
                                ProfileCache.getInstance(getAppContext()).reset();
                                AccountCache.getInstance().clear();
                                break;
                        }
                        closeSessionWithBindFail();
                        listener.onSessionProcessed(ZalsabexSdk.getCurrent(), null);
                    } else {
                        Logger.warn("grand token result: " + data);
                        closeSessionWithBindFail();
                        listener.onSessionProcessed(ZalsabexSdk.getCurrent(), null);
                    }

                } catch (final JSONException exception) {
                    Logger.error(exception);
                    closeSessionWithBindFail();
                    listener.onSessionProcessed(ZalsabexSdk.getCurrent(), null);
                }
            });
        } else {
            bindAccessToken(guestCredential, targetCredential, listener);
        }
    }

    /**
     * Works in two steps. bindCredentials must report ErrorCode2.SUCCESS, and only then is
     * exchangeGuestToken called with the guest open id and the target open id. An error response,
     * a non-zero result, or a missing result field (getInt throws) all end in
     * CLOSED_WITH_BIND_FAIL.
     */
    private static void bindAccessToken(final Credentials guestCredential, final Credentials accessToken, final ZalsabexSdk.SessionListener listener) {

        ZalsabexSdk.getCurrent().bindCredentials(accessToken, (boundCredential, status) -> {
            if (status == ErrorCode2.SUCCESS) {
                AuthApi.exchangeGuestToken(guestCredential.getOpenId(), accessToken.getOpenId(), result -> {
                    if (ResponseUtils.isError(result)) {
                        closeSessionWithBindFail();
                        listener.onSessionProcessed(ZalsabexSdk.getCurrent(), null);
                        return;
                    }

                    try {
                        Logger.info("bind result: " + result);
                        int resultCode = result.getInt("result");
                        // A result of 0 is the only success. It clears AccountCache and
                        // ProfileCache, so a later bind has to start from a fresh cached uid.
                        if (resultCode == 0) {
                            AccountCache.getInstance().clear();
                            ProfileCache.getInstance(getAppContext()).reset();
                            listener.onSessionProcessed(ZalsabexSdk.getCurrent(), null);
                        }
                        else {
                            Logger.warn("bind result: " + result);
                            closeSessionWithBindFail();
                            listener.onSessionProcessed(ZalsabexSdk.getCurrent(), null);
                        }
                    } catch (final JSONException exception) {
                        Logger.warn("bind exception: " + exception.getLocalizedMessage());
                        closeSessionWithBindFail();
                        listener.onSessionProcessed(ZalsabexSdk.getCurrent(), null);
                    }
                });
            } else {
                closeSessionWithBindFail();
                listener.onSessionProcessed(ZalsabexSdk.getCurrent(), null);
            }
        });
    }

    /**
     * Listeners called right after this read CLOSED_WITH_BIND_FAIL from the current session's
     * state, because the error argument they get is always null.
     */
    private static void closeSessionWithBindFail() {
        ZalsabexSdk.getCurrent().setState(SessionState.CLOSED_WITH_BIND_FAIL);
    }

    public static void setAppId(String gameAppId) {
        GameSdk.appId = gameAppId;
    }

    /**
     * The lookup order is the explicitly set value, then the current session, then AccountUtils
     * reading from appContext. The first non-empty value is kept, so later calls return it
     * directly. An empty result is not kept, and the lookups repeat on the next call.
     */
    public static String getAppId() {
        String resultAppId = GameSdk.appId;
        if (!TextUtils.isEmpty(resultAppId)) {
            return resultAppId;
        }

        ZalsabexSdk session = ZalsabexSdk.getCurrent();
        if (session != null) {
            resultAppId = session.getAppId();
        }

        if (TextUtils.isEmpty(resultAppId)) {
            // appContext is null until initialize has run, so this fallback depends on
            // initialization order.
            resultAppId = AccountUtils.resolveAppId(appContext);
        }

        if (!TextUtils.isEmpty(resultAppId)) {
            setAppId(resultAppId);
        }

        return resultAppId;
    }

    public static void setAppKey(String gameAppKey) {
        GameSdk.appKey = gameAppKey;
    }

    /**
     * This caches the result the same way as getAppId, but the order differs: AccountUtils is
     * asked before the current session.
     */
    public static String getAppKey() {
        String keyResult = GameSdk.appKey;
        if (TextUtils.isEmpty(keyResult)) {
            keyResult = AccountUtils.getAppKeyFromManifest(appContext);
        }

        if (TextUtils.isEmpty(keyResult)) {
            ZalsabexSdk session = ZalsabexSdk.getCurrent();
            if (session != null) {
                keyResult = session.getAppKey();
            }
        }

        if (!TextUtils.isEmpty(keyResult)) {
            setAppKey(keyResult);
        }
        return keyResult;
    }

    /**
     * Returns null before initialize. Otherwise it returns the application context taken from the
     * argument of initialize.
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns whatever AccountUtils.getVersionCode reports for appContext, boxed as Integer.
     */
    public static Integer getDeviceType() {
        return AccountUtils.getVersionCode(appContext);
    }

    /**
     * Each supported id maps to one package name whose installed version is returned. For id 1,
     * com.ixtefen.gas wins when it is installed; otherwise com.ixtefen.gaslite is asked, without
     * checking that it is installed. Unknown ids, such as 2, return 0.
     */
    public static int getPlatformVersion(Activity activity, int platformId) {
        switch (platformId) {
            case 1:
                if (AccountUtils.isAppInstalled("com.ixtefen.gas", activity)) {
                    return AccountUtils.getInstalledVersion(activity, "com.ixtefen.gas");
                }
                return AccountUtils.getInstalledVersion(activity, "com.ixtefen.gaslite");
            case 3:
                return AccountUtils.getInstalledVersion(activity, "com.facebook.katana");
            case 6:
                return AccountUtils.getInstalledVersion(activity, "jp.naver.line.android");
            case 5:
                return AccountUtils.getInstalledVersion(activity, "com.vkontakte.android");
            case 11:
                return AccountUtils.getInstalledVersion(activity, "com.twitter.android");
            default:
                return 0;
        }
    }

    /**
     * These four setters only forward to ZalsabexSdk. GameSdk keeps no session reference of its
     * own.
     */
    public static void setActiveSession(ZalsabexSdk session) {
        ZalsabexSdk.setActive(session);
    }

    public static void setPendingSession(ZalsabexSdk session) {
        ZalsabexSdk.savePending(session);
    }

    public static void setStoredSession(ZalsabexSdk session) {
        ZalsabexSdk.setStored(session);
    }

    public static void setCurrentSession(ZalsabexSdk session) {
        ZalsabexSdk.setCurrent(session);
    }

    /**
     * These package-private hooks route session events. A processed guest session starts the bind
     * chain, a ready session is restarted through restartSession, and a failed one goes to
     * handleLoginError.
     */
    static void onGuestSessionProcessed(ZalsabexSdk.SessionListener callback) {
        bindCurrentPlatformWithGuest(callback);
    }

    static void onSessionReady(Activity activity, ZalsabexSdk session, ZalsabexSdk.SessionListener callback) {
        restartSession(activity, session, callback);
    }

    static void onSessionFailed(Activity activity, ZalsabexSdk session, ZalsabexSdk.SessionListener callback) {
        handleLoginError(activity, session, callback);
    }

    /**
     * Order matters: appContext is set first, because each following initializer receives it.
     * Facebook and Twitter share the Bolts background executor. VK is initialized only when
     * VkConfig.readAppId returns something other than -1. The Twitter key and secret come from
     * AccountUtils.
     */
    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
        Context appContext = GameSdk.appContext;
        Logger.init(appContext);
        NetworkManager.init(appContext);
        ExecutorService sharedExecutor = Task.BACKGROUND_EXECUTOR;
        FacebookSdk.setExecutor(sharedExecutor);
        if (VkConfig.readAppId(appContext) != -1) {
            VkSdk.initialize(appContext);
        }
        TwitterAuthConfig twitterAuthConfig = new TwitterAuthConfig(
                AccountUtils.getTwitterKey(appContext),
                AccountUtils.getTwitterSecret(appContext)
        );
        // ServerUrls.testMode is read here once, so a later change does not reach this
        // already-built TwitterConfig.
        TwitterConfig twitterConfig = new TwitterConfig.Builder(appContext).logger(new DefaultLogger(3)).twitterAuthConfig(twitterAuthConfig).executorService(sharedExecutor).debug(ServerUrls.testMode).build();
        Twitter.initialize(twitterConfig);
        TiktokSdkConfig.initSecretKey(context);
    }

    /**
     * Uses the same id-to-package mapping as getPlatformVersion. Id 1 counts as installed if
     * either of its two packages is present, and unknown ids return false.
     */
    public static boolean isPlatformInstalled(Context ctx, int platformId) {
        switch (platformId) {
            case 1:
                return AccountUtils.isAppInstalled("com.ixtefen.gas", ctx) || AccountUtils.isAppInstalled("com.ixtefen.gaslite", ctx);
            case 3:
                return AccountUtils.isAppInstalled("com.facebook.katana", ctx);
            case 5:
                return AccountUtils.isAppInstalled("com.vkontakte.android", ctx);
            case 6:
                return AccountUtils.isAppInstalled("jp.naver.line.android", ctx);
            case 11:
                return AccountUtils.isAppInstalled("com.twitter.android", ctx);
        }
        return false;
    }

    /**
     * Differs from wrapSessionCallback only by passing reloginWhenFailed=false. loginWithDefault,
     * loginWithNormal and swapAccount use it, so their errors reach the caller unchanged.
     */
    private static ZalsabexSdk.SessionListener wrapPlainCallback(final Activity activity, final ZalsabexSdk.SessionListener callback) {
        Preconditions.requireNotNull(callback, "Session Callback to be wrapped cannot be null");
        return createGuardedCallback(activity, callback, false);
    }

    /**
     * Used by ensureNetworkAndLogin, so retryable failures on that path are retried instead of
     * reported.
     */
    private static ZalsabexSdk.SessionListener wrapSessionCallback(final Activity activity, final ZalsabexSdk.SessionListener callback) {
        Preconditions.requireNotNull(callback, "Session Callback to be wrapped cannot be null");
        return createGuardedCallback(activity, callback, true);
    }

    public static void setLastError(String errorMsg) {
        lastError = errorMsg;
    }

    public static String getLastError() {
        return lastError;
    }

    /**
     * A session in CLOSED_WITH_ERROR or INSPECTION_WITH_ERROR with a retryable error code, with
     * retry enabled, is not reported here. onSessionFailed builds a new session and calls
     * retryLogin with the inner, unwrapped callback, so this wrapper retries the outcome of that
     * retry no further. Other states, non-retryable codes and a null session pass straight through
     * to the callback.
     */
    private static ZalsabexSdk.SessionListener createGuardedCallback(final Activity activity, final ZalsabexSdk.SessionListener callback, final boolean reloginWhenFailed) {
        Preconditions.requireNotNull(callback, "Session Callback to be wrapped cannot be null");
        return new ZalsabexSdk.SessionListener() {
            @Override
            public void onSessionProcessed(ZalsabexSdk session, Exception error) {
                if (session != null) {
                    switch (session.getSessionState()) {
                        case CLOSED_WITH_ERROR:
                        case INSPECTION_WITH_ERROR:
                            if (ErrorCode2.isRetryable(session.getErrorCode()) && reloginWhenFailed) {
                                GameSdk.onSessionFailed(activity, session, callback);
                            } else {
                                callback.onSessionProcessed(session, error);
                            }
                            break;
                        default:
                            callback.onSessionProcessed(session, error);
                    }
                } else {
                    callback.onSessionProcessed(null, error);
                }
            }
        };
    }

    public static void loginWithDefault(Activity activity, ZalsabexSdk.SessionListener callback) {
        ZalsabexSdk.startLogin(activity, wrapPlainCallback(activity, callback));
    }

    public static void loginWithEmail(Activity activity, String email, String password, ResultCallback callback) {
        AccountFlows.loginWithEmail(activity, email, password, callback);
    }

    public static void loginWithAccount(Activity activity, String account, String password, ResultCallback callback) {
        AccountFlows.loginWithAccount(activity, account, password, callback);
    }

    /**
     * The Task returned by Task.call is not kept, so the caller gets no completion signal and no
     * exception back from RegistrationFlow.show.
     */
    public static void registerAccount(final Activity activity, final String email, final String password, final RegistrationCallback callback) {

        // The registration UI call runs on Task.UI_THREAD_EXECUTOR, not on the caller's thread.
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                RegistrationFlow.show(activity, email, password, callback);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    /**
     * Its only work is RegistrationFlow.dismiss, and it returns before that has run.
     */
    public static void startRegistration() {
        // This also runs on Task.UI_THREAD_EXECUTOR.
        Task.call(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                RegistrationFlow.dismiss();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    /**
     * These read the AccountCache singleton, which logout and a successful guest bind clear, so
     * both can return stale-free empty values afterwards.
     */
    public static String getCachedUserId() {
        AccountCache accountCache = AccountCache.getInstance();
        return accountCache.getUserId();
    }

    public static String getCachedSessionToken() {
        AccountCache accountCache = AccountCache.getInstance();
        return accountCache.getSessionToken();
    }

    /**
     * Returns true only when cached credentials rebuild a session in TOKEN_AVAILABLE state, which
     * then becomes active. A missing app id or key, a missing credential, or an empty open id
     * return false and leave the cache untouched. A state other than TOKEN_AVAILABLE also returns
     * false and keeps the cache.
     */
    public static boolean tryRestoreSession(Activity activity) {
        String appId = getAppId();
        if (TextUtils.isEmpty(appId)) {
            Logger.debug("Invalid appId, do you forget to invoke GGPlatform.setAppId() ? ");
            return false;
        }

        String appKey = getAppKey();
        if (TextUtils.isEmpty(appKey)) {
            Logger.debug("Invalid appKey, do you forget to invoke GGPlatform.setAppKey() ? ");
            return false;
        }

        KeyValueCache cache = new TokenCache(activity);
        Credentials existingCredential = cache.load();

        if (existingCredential == null || TextUtils.isEmpty(existingCredential.getOpenId())) {
            return false;
        }

        int loginType = existingCredential.getLoginType();
        // Only login type 0 is rewritten. For example, a saved entry with type 0 and platform 4 is
        // saved back as type 4, platform 4 and restored, while a type 0 entry with platform 3 is
        // cleared and false is returned.
        if (loginType == 0) {
            if (existingCredential.getPlatform() != 4) {
                cache.clear();
                return false;
            } else {
                // entries saved without a login type are migrated to type 4
                existingCredential.setLoginType(4);
                existingCredential.setPlatform(4);
                cache.save(existingCredential);
                loginType = 4;
            }
        }

        // A login type that maps to no account type cannot be restored, so the entry is removed to
        // stop the next call from failing on it again.
        final ZalsabexSdk.AccountType accountType = ZalsabexSdk.AccountType.fromLoginType(loginType);
        if (accountType == null) {
            cache.clear();
            return false;
        }

        ZalsabexSdk gameSession = new ZalsabexSdk.SessionBuilder(activity)
                .withAppId(appId)
                .withAppKey(appKey)
                .withMode(SdkMode.LEGACY_ENABLED)
                .withAccountType(accountType)
                .build();

        if (gameSession.getSessionState() == SessionState.TOKEN_AVAILABLE) {
            setActiveSession(gameSession);
            return true;
        }
        return false;
    }

    /**
     * The dialog and recall methods forward their arguments to SocialDialogs and add no checks of
     * their own.
     */
    public static void showPlatformDialog(Activity activity, ResultCallback callback) {
        SocialDialogs.showPlatform(activity, callback);
    }

    public static void showSocialLogin(Activity activity, ResultCallback callback) {
        SocialDialogs.showSocialLogin(activity, callback);
    }

    public static void showAccountLink(Activity activity, ResultCallback callback) {
        SocialDialogs.showAccountLink(activity, callback);
    }

    public static void showAccountSwitch(Activity activity, ResultCallback callback) {
        SocialDialogs.showAccountSwitch(activity, callback);
    }

    public static void showLoginPopup(Activity activity, ResultCallback callback) {
        SocialDialogs.showLoginPopup(activity, callback);
    }

    public static void showShareSheet(Activity activity, String message, boolean enableNative, ResultCallback callback) {
        SocialDialogs.showShareSheet(activity, message, enableNative, callback);
    }

    public static void recallSession(Activity activity, RecallToken token, ZalsabexSdk.SessionListener callback) {
        SocialDialogs.recallSession(activity, token, callback);
    }

    /**
     * A session registered for this request code takes precedence. The current session is the
     * fallback, and without either the result is only logged.
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ZalsabexSdk gameSession = ZalsabexSdk.findByRequestCode(requestCode, null);
        if (gameSession != null) {
            gameSession.handleActivityResult(activity, requestCode, resultCode, data);
        } else if (ZalsabexSdk.getCurrent() != null) {
            ZalsabexSdk.getCurrent().handleActivityResult(activity, requestCode, resultCode, data);
        } else {
            Logger.debug("onActivityResult: no available session");
        }
    }

    public static String getSdkVersion() {
        return "4.0.19P10";
    }

    /**
     * Returns the cached session without changing the current session when it is TOKEN_AVAILABLE.
     * Otherwise it clears the current session before any check, so each null return leaves no
     * current session. Only a rebuilt session in TOKEN_AVAILABLE becomes current.
     */
    public static ZalsabexSdk createSession() {
        ZalsabexSdk gameSession = ZalsabexSdk.getCached();
        if (gameSession != null && gameSession.getSessionState() == SessionState.TOKEN_AVAILABLE) {
            return gameSession;
        }

        ZalsabexSdk.setCurrent(null);

        String appId = getAppId();
        if (TextUtils.isEmpty(appId)) {
            Logger.debug("Invalid appId, do you forget to invoke GGPlatform.setAppId() ? ");
            return null;
        }

        String appKey = getAppKey();
        if (TextUtils.isEmpty(appKey)) {
            Logger.debug("Invalid appKey, do you forget to invoke GGPlatform.setAppKey() ? ");
            return null;
        }

        // Unlike tryRestoreSession, this reads TokenCache.createAccountSecurityToken rather than
        // an Activity-bound TokenCache, and it accepts a credential only when isValid holds.
        KeyValueCache tokenCache = TokenCache.createAccountSecurityToken();

        Credentials cachedCredential = tokenCache.load();
        if (cachedCredential == null || !cachedCredential.isValid()) {
            return null;
        }

        ZalsabexSdk.AccountType accountType = ZalsabexSdk.AccountType.fromLoginType(cachedCredential.getLoginType());
        if (accountType == null) {
            tokenCache.clear();
            return null;
        }

        ZalsabexSdk session = new ZalsabexSdk.SessionBuilder().withAppId(appId)
                .withAppKey(appKey)
                .withCache(tokenCache)
                .withMode(SdkMode.LEGACY_ENABLED)
                .withAccountType(accountType).build();

        if (session.getSessionState() == SessionState.TOKEN_AVAILABLE) {
            ZalsabexSdk.setCurrent(session);
            return session;
        }
        return null;
    }

    /**
     * Sets only ServerUrls test mode. The Twitter debug flag picks this up only if this runs
     * before initialize.
     */
    public static void enableDebugLogging() {
        ServerUrls.setTestMode(true);
    }

    /**
     * Clears ZalsabexSdk session state before the given session is made active, so no earlier
     * session is left in place. The login then goes through the network check and the retrying
     * wrapper.
     */
    private static void restartSession(Activity activity, ZalsabexSdk session, ZalsabexSdk.SessionListener callback) {
        ZalsabexSdk.clearSessionState();
        setActiveSession(session);
        ensureNetworkAndLogin(activity, callback);
    }

    /**
     * The replacement session copies only the app key, mode, app id, account type and extra data
     * from the failed one. State and error code are left behind. retryLogin receives the failed
     * session's retry count.
     */
    private static void handleLoginError(Activity activity, ZalsabexSdk session, ZalsabexSdk.SessionListener listener) {
        Logger.warn("ndk_login_auth_callback error %s", session.getSessionState().toString());
        ZalsabexSdk.SessionBuilder builder = new com.zalsabex.sdk.ZalsabexSdk.SessionBuilder(activity);

        builder.withAppKey(session.getAppKey())
                .withMode(session.getMode())
                .withAppId(session.getAppId())
                .withAccountType(session.getAccountType())
                .withExtraData(session.getExtraData());

        ZalsabexSdk newSession = builder.build();
        ZalsabexSdk.setActive(newSession);
        ZalsabexSdk.retryLogin(activity, listener, session.getRetryCount());
    }

    /**
     * With a network, the session starts through ZalsabexSdk.startSession. Without one, the
     * current session is closed with NETWORK_EXCEPTION and reported through the wrapper, so
     * ErrorCode2.isRetryable for that code decides whether a retry follows. With no current
     * session, the listener is never called.
     */
    public static void ensureNetworkAndLogin(Activity activity, ZalsabexSdk.SessionListener listener) {
        listener = wrapSessionCallback(activity, listener);
        {
            boolean networkValid = AccountUtils.isNetworkAvailable(activity);
            if (networkValid) {
                ZalsabexSdk.startSession(activity, listener);
            } else {
                ZalsabexSdk session = ZalsabexSdk.getCurrent();
                if (session != null) {
                    session.closeWithError(SessionState.CLOSED_WITH_ERROR, ErrorCode2.NETWORK_EXCEPTION.getCode());
                    listener.onSessionProcessed(session, null);
                }
            }
        }
    }

    /**
     * loginWithNormal and swapAccount differ only in the flow name passed to ZalsabexSdk, "normal"
     * or "account_swap". Both use the non-retrying wrapper.
     */
    public static void loginWithNormal(Activity activity, ZalsabexSdk.SessionListener callback) {
        ZalsabexSdk.startLoginFlow(activity, "normal", wrapPlainCallback(activity, callback));
    }

    public static void swapAccount(Activity activity, ZalsabexSdk.SessionListener callback) {
        ZalsabexSdk.startFlow(activity, "account_swap", wrapPlainCallback(activity, callback));
    }

    public static void showAccountBind(Activity activity, String email, String password, ResultCallback callback) {
        AccountFlows.bindAccount(activity, email, password, callback);
    }

    public static void showAccountPicker(Activity activity, ResultCallback callback) {
        AccountFlows.showPicker(activity, callback);
    }

    public static void showAccountUnbind(Activity activity, String email, String password, ResultCallback callback) {
        AccountFlows.unbindAccount(activity, email, password, callback);
    }

    /**
     * With a stored session, the token store is emptied and the stored slot released. The session
     * is then moved to a new TokenCache for context, made active, and has its own credentials
     * saved there. Without one, all session state is cleared. Both paths clear AccountCache and
     * return the string from ProfileCache.reset.
     */
    public static String logout(Context context) {
        ZalsabexSdk session = ZalsabexSdk.getStored();
        if (session != null) {
            session.getTokenStore().clearToken();
            ZalsabexSdk.setStored(null);
            KeyValueCache vCache = new TokenCache(context);
            session.setCache(vCache);
            ZalsabexSdk.setActive(session);
            vCache.save(session.getCredentials());
        } else {
            ZalsabexSdk.clearSessionState();
        }
        AccountCache.getInstance().clear();
        return ProfileCache.getInstance(context).reset();
    }

    public static void inviteToFacebook(Activity activity, final String inviteTitle, final String inviteMessage, PluginCallback callback) {
        // The anonymous subclass sets title and message in an instance initializer because
        // InviteContent is filled through fields.
        FacebookPlugin.InviteContent content = new FacebookPlugin.InviteContent() {
            {
                this.title = inviteTitle;
                this.message = inviteMessage;
            }
        };
        PluginRegistry.getInstance().dispatch(activity, "facebook.invite", content, callback);
    }

    public static void sharePhotoToGas(Activity activity, Packet data, PluginCallback callback) {
        // Dispatches only when the current account type is GARENA; otherwise it returns without
        // calling the callback. A current session must exist, since getCurrent is dereferenced.
        if (ZalsabexSdk.getCurrent().getAccountType() == ZalsabexSdk.AccountType.GARENA) {
            PluginRegistry.getInstance().dispatch(activity, "gas.share.photo", data, callback);
        }
    }

    public static void shareTextToGas(Activity activity, ShareRequest data, PluginCallback callback) {
        if (ZalsabexSdk.getCurrent().getAccountType() == ZalsabexSdk.AccountType.GARENA) {
            PluginRegistry.getInstance().dispatch(activity, "gas.share.text", data, callback);
        }
    }

    public static void shareUrlToGas(final Activity activity, int scope, String message, String title,
                                     String imageUrl, String caption, String link, String shareUrl,
                                     final ShareCallback callback) {
        // Integer.parseInt throws NumberFormatException when the current app id is not numeric,
        // before any sharing starts.
        int applicationId = Integer.parseInt(ZalsabexSdk.getCurrent().getAppId());
        int platform = ZalsabexSdk.getCurrent().getPlatformType().intValue();
        // Only platform type 1 is handled. Any other platform logs a warning and the callback is
        // never called.
        if (platform == 1) {
            // The builder stores applicationId as the request's scope, and the scope parameter
            // goes in as the media type. For example, scope=2 with app id "100" yields mediaType 2
            // and scope 100.
            ShareRequest.ShareRequestBuilder builder = new ShareRequest.ShareRequestBuilder(applicationId);
            ShareRequest request = builder.setMediaType(scope)
                    .setLink(link)
                    .setMessage(message)
                    .setImageUrl(imageUrl)
                    .setTitle(title)
                    .build();
            PluginRegistry.getInstance().dispatch(activity, "gas.share.url", request, new PluginCallback<Object>() {
                @Override
                public void onPluginResult(Object pluginResult) {
                    // The plugin result must be a GasShareResult, or the cast throws. The reported
                    // ShareResult always has status 1, with data and message copied over.
                    GasShareResult gasShareResult = (GasShareResult) pluginResult;
                    ShareResult result = new ShareResult();
                    result.status = 1;
                    result.data = gasShareResult.data;
                    result.message = gasShareResult.message;
                    callback.onPluginResult(result);
                }
            });

        } else {
            Logger.warn("Unsupported Platform Chosen");
        }
    }

    /**
     * The Facebook, TikTok and VK share methods hand their content unchanged to PluginRegistry
     * under their own keys, with no account-type check.
     */
    public static void shareToFacebook(Activity activity, FacebookShareContent content, PluginCallback callback) {
        PluginRegistry.getInstance().dispatch(activity, "facebook.share", content, callback);
    }

    public static void shareToFacebookGame(Activity activity, String to, String title, String message, String data, PluginCallback callback) {
        GameMessage gameMessage = new GameMessage.Builder()
                .setTo(to)
                .setTitle(title)
                .setMessage(message)
                .setData(data)
                .build();
        PluginRegistry.getInstance().dispatch(activity, "facebook.game.message", gameMessage, callback);
    }

    public static void shareToFacebookFallback(Activity activity, FacebookShareContent content, PluginCallback callback) {
        PluginRegistry.getInstance().dispatch(activity, "facebook.share.fallback", content, callback);
    }

    public static void shareToTikTok(Activity activity, ShareContent content, PluginCallback callback) {
        PluginRegistry.getInstance().dispatch(activity, "tiktok.share", content, callback);
    }

    public static void shareToVk(Activity activity, VkShareContent content, PluginCallback callback) {
        PluginRegistry.getInstance().dispatch(activity, "vk.share", content, callback);
    }

    /**
     * Its only effect is to set the ServerUrls environment.
     */
    public static void setPaymentListener(ServerUrls.Environment environment) {
        ServerUrls.setEnvironment(environment);
    }

    public interface SessionMarker {
    }

    /**
     * Each of these interfaces fixes the PluginCallback type parameter to one result type so
     * callers can name it. ResultCallback stays generic and SessionMarker declares nothing.
     */
    public interface BindCallback extends PluginCallback<SdkResults.BindResult> {
    }

    public interface TokenCallback extends PluginCallback<SdkResults.TokenResult> {
    }

    public interface AccountCallback extends PluginCallback<SdkResults.AccountResult> {
    }

    public interface ReceiptCallback extends PluginCallback<SdkResults.ReceiptResult> {
    }

    public interface PaymentCallback extends PluginCallback<SdkResults.PaymentResult> {
    }

    public interface ResultCallback<T> extends PluginCallback<T> {
    }

    public interface ShareCallback extends PluginCallback<ShareResult> {
    }
}
