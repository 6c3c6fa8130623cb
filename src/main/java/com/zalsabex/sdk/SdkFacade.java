/*
 * Static entry point that keeps the application context, app id, client id and app key in static
 * fields and routes calls to Session, PluginManager, RegistrationFlow, PhoneAuthHelper and
 * UploadService. init must run first: it stores the application context that the app id, app key
 * and version lookups fall back on, and it sets up the Facebook, VK, Twitter and TikTok SDKs.
 * authorizeSession, startLogin, loginNormal and swapAccount wrap the caller's callback, so an
 * error state can trigger a relogin with a rebuilt session. Share and invite calls reach plugins
 * through PluginManager under fixed string action names. Registration work is posted to
 * Task.UI_THREAD_EXECUTOR instead of running on the calling thread.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalsabex.sdk.account.PhoneAuthHelper;
import com.zalsabex.sdk.cache.AccountCredentialCache;
import com.zalsabex.sdk.cache.CommonCache;
import com.zalsabex.sdk.cache.CredentialStore;
import com.zalsabex.sdk.cache.TokenCache;
import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.helper.Preconditions;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.plugin.PluginManager;
import com.zalsabex.sdk.plugin.PluginResult;
import com.zalsabex.sdk.plugin.impl.fb.FacebookPlugin;
import com.zalsabex.sdk.plugin.impl.tiktok.TiktokInitHelper;
import com.zalsabex.sdk.registration.RegistrationCallback;
import com.zalsabex.sdk.registration.RegistrationFlow;
import com.zalsabex.sdk.vk.VkSdkManager;
import com.zalsabex.sdk.vk.VkShareContent;
import com.facebook.FacebookSdk;
import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.pay.android.ErrorCode2;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import java.util.concurrent.ExecutorService;

import age.verification.AgeGroup;
import token.AccessToken2;
import auth.AuthResult;
import message.GameMessage;
import model.ShareResult;
import share.FacebookShareContent;
import social.UploadService;
import bolts.Task;

public class SdkFacade {

  /**
   * Stored by init; volatile, so a value written on one thread is seen by readers on others. It is
   * the fallback source for the app id, the app key, the version code and the Twitter keys, so
   * those lookups depend on init having run.
   */
  private static volatile Context appContext;
  /**
   * getAppId and getAppKey fill appId and appKey lazily on first success, while clientId changes
   * only through setClientId.
   */
  private static String appId;
  private static String clientId;
  private static String appKey;

  public static void setLogEnabled(boolean enabled) {
    Logger.setEnabled(enabled);
  }

  /**
   * Resolves the app id in this order: the static field, then the active session, then
   * AccountUtils.resolveAppId on appContext. The first non-empty result is written back through
   * setAppId, so later calls return it at once; an empty or null result is returned as is and
   * nothing is cached.
   */
  public static String getAppId() {
    String ret = appId;

    if (!TextUtils.isEmpty(ret)) {
      return ret;
    }

    Session activeSession = Session.getActiveSession();
    if (activeSession != null) {
      ret = activeSession.getAppId();
    }

    if (TextUtils.isEmpty(ret)) {
      ret = AccountUtils.resolveAppId(appContext);
    }

    if (!TextUtils.isEmpty(ret)) {
      setAppId(ret);
    }

    return ret;
  }

  /**
   * Integer.parseInt throws NumberFormatException for null, "" or "12a", and each of these yields
   * -1, while "1234" gives 1234.
   */
  public static int getAppIdNumber() {
    String appId = getAppId();

    try {
      return Integer.parseInt(appId);
    } catch (NumberFormatException e) {
      return -1;
    }
  }

  /**
   * Uses the same lazy caching as getAppId, but the order differs: the field first, then the
   * manifest value read through appContext, and the active session only last.
   */
  public static String getAppKey() {
    String ret = appKey;

    if (TextUtils.isEmpty(ret)) {
      ret = AccountUtils.getAppKeyFromManifest(appContext);
    }

    if (TextUtils.isEmpty(ret)) {
      Session activeSession = Session.getActiveSession();
      if (activeSession != null) {
        ret = activeSession.getAppKey();
      }
    }

    if (!TextUtils.isEmpty(ret)) {
      setAppKey(ret);
    }

    return ret;
  }

  public static Context getAppContext() {
    return appContext;
  }

  public static Integer getAppVersionCode() {
    return AccountUtils.getVersionCode(appContext);
  }

  /**
   * The platform logins delegate to UploadService and change no session state in this class.
   */
  public static void loginWithGarenaApp(Activity origin, PluginCallback callback) {
    UploadService.loginWithGarenaApp(origin, callback);
  }

  public static String getClientId() {
    return clientId;
  }

  /**
   * Both values are read from the AccountCredentialCache singleton, which logout clears.
   */
  public static String getCachedUserId() {
    return AccountCredentialCache.getInstance().getUserId();
  }

  public static String getCachedSessionId() {
    return AccountCredentialCache.getInstance().getSessionId();
  }

  /**
   * Rebuilds a session from the token that TokenCache stores for this activity and makes it
   * active, returning true only when the built session reaches TOKEN_AVAILABLE. Unlike
   * restoreOrCreateSession, it needs only a non-empty token string, not token.isValid(), and it
   * sets the active session rather than the last one.
   */
  public static boolean tryRestoreSession(Activity origin) {
    String appId = SdkFacade.getAppId();
    if (TextUtils.isEmpty(appId)) {
      Logger.warn("Invalid appId, do you forget to invoke GGPlatform.setAppId() ? ");
      return false;
    }

    String appKey = SdkFacade.getAppKey();
    if (TextUtils.isEmpty(appKey)) {
      Logger.warn("Invalid appKey, do you forget to invoke GGPlatform.setAppKey() ? ");
      return false;
    }

    CredentialStore credentialStore = new TokenCache(origin);

    AccessToken2 cachedToken = credentialStore.load();
    // A missing token or an empty token string returns false and leaves the store as it is.
    if (cachedToken == null || TextUtils.isEmpty(cachedToken.getToken())) {
      return false;
    }

    int loginType = cachedToken.getLoginType();
    // a token without login type is only kept with status 4 and is migrated to login type 4
    if (loginType == 0) {
      // For example, login type 0 with status 2 clears the store and returns false, while login
      // type 0 with status 4 is saved back with type 4 and restoration continues.
      if (cachedToken.getStatus() != 4) {
        credentialStore.clear();
        return false;
      }

      cachedToken.setStatus(4);
      cachedToken.setLoginType(4);
      credentialStore.saveToken(cachedToken);
      loginType = 4;
    }

    Session.UserType userType = Session.UserType.fromValue(loginType);
    // A login type that maps to no UserType leaves the stored token unusable, so the store is
    // cleared.
    if (userType == null) {
      credentialStore.clear();
      return false;
    }

    Session restoredSession = new Session.Builder(origin)
        .setAppId(appId)
        .setAppKey(appKey)
        .setLoginMode(LoginMode.LEGACY_ENABLED)
        .setUserType(userType)
        .build();

    // A session that does not reach TOKEN_AVAILABLE is not made active, and the call returns
    // false.
    if (restoredSession.getState() == SessionState.TOKEN_AVAILABLE) {
      Session.setActive(restoredSession);
      return true;
    }

    return false;
  }

  public static void loginWithAccount(Activity origin, String account, String password, final PluginCallback callback) {
    PhoneAuthHelper.requestOtp(origin, account, password, callback);
  }

  /**
   * The check runs on Task.UI_THREAD_EXECUTOR, off the calling thread.
   */
  public static void registerAccountAsync(final Activity origin, final String accountName, final PluginCallback callback) {
    Task.UI_THREAD_EXECUTOR.execute(() -> {
      RegistrationFlow.checkUserRequirements(origin, accountName, callback);
    });
  }


  /**
   * @param origin the context object to be used.
   * @param reqCode the request code to be used.
   * @param res the result to be used.
   * @param data the data to be used.
   */
  public static void onActivityResult(Activity origin, int reqCode, int res, Intent data) {
    // The session waiting on this request code takes priority. Otherwise the active session
    // receives the result, and when neither exists the result only produces a warning.
    Session session = Session.findByRequestCode(reqCode, null);
    if (session != null) {
      session.onActivityResult(origin, reqCode, res, data);
      return;
    }
    
    if (Session.getActiveSession() != null) {
      Session.getActiveSession().onActivityResult(origin, reqCode, res, data);
      return;
    }
    
    Logger.warn("onActivityResult: no available session");
  }

  public static void loginWithFacebookApp(Activity activity, PluginCallback callback) {
    UploadService.loginWithFacebookApp(activity, callback);
  }

  /**
   * The application context is stored instead of the one passed in, so the static field never
   * refers to an Activity given here; TiktokInitHelper, however, receives the original context.
   */
  public static void init(Context context) {
    appContext = context.getApplicationContext();
    Context context2 = appContext;
    Logger.init(context2);
    ExecutorService _sExecutor = Task.BACKGROUND_EXECUTOR;
    // The Facebook SDK and Twitter share Task.BACKGROUND_EXECUTOR.
    FacebookSdk.setExecutor(_sExecutor);
    VkSdkManager.initialize(context2, false);
    // The Twitter key and secret come from AccountUtils through the application context, and the
    // debug flag reads SdkConfig.testMode at the moment init runs.
    Twitter.initialize(new TwitterConfig.Builder(context2).logger(new DefaultLogger(3)).twitterAuthConfig(new TwitterAuthConfig(AccountUtils.getTwitterKey(context2), AccountUtils.getTwitterSecret(context2))).executorService(_sExecutor).debug(SdkConfig.testMode).build());
    TiktokInitHelper.initialize(context);
  }

  /**
   * These five setters forward to Session's static slots for the active, pending, cached, binding
   * and last session.
   */
  public static void setActiveSession(Session session) {
    Session.setActive(session);
  }

  public static void setPendingSession(Session session) {
    Session.setPending(session);
  }

  public static void setCachedSession(Session session) {
    Session.setCached(session);
  }

  public static void setBindingSession(Session session) {
    Session.setBinding(session);
  }

  public static void setLastSession(Session lastSession) {
    Session.setLast(lastSession);
  }

  /**
   * Wraps the callback with retry enabled. When the device is offline, the active session is
   * closed with the network error code and handed straight to the wrapped callback, which starts a
   * relogin if ErrorCode2 counts that code as retryable. With no active session, the method
   * returns and no callback fires.
   */
  public static void authorizeSession(Activity origin, final Session.SessionCallback authCallback) {
    Session.SessionCallback secureCallback = wrapSessionCallbackWithRetry(origin, authCallback);
    if (!AccountUtils.isNetworkAvailable(origin)) {
      Session activeSession = Session.getActiveSession();
      if (activeSession != null) {
        activeSession.closeWithError(SessionState.CLOSED_WITH_ERROR, ErrorCode2.NETWORK_EXCEPTION.getCode());
        secureCallback.onSessionProcessed(activeSession, null);
      }
      return;
    }
    Session.authorize(origin, secureCallback);
  }

  public static void registerWithAccountAsync(Activity origin, String accountName, String hashedPassword, boolean askGender, RegistrationCallback registrationCallback) {
    // The returned Task is not kept, so the result arrives only through registrationCallback.
    Task.call(() -> {
      RegistrationFlow.startRegistrationFlow(origin, accountName, hashedPassword, askGender, registrationCallback);
      return null;
    }, Task.UI_THREAD_EXECUTOR);
  }

  public static void setAutoRegisterEnabled(boolean enabled) {
    RegistrationFlow.setWebViewCookieCheck(enabled);
  }

  public static void loginWithTwitterApp(Activity activity, PluginCallback authResultCallback) {
    UploadService.loginWithTwitterApp(activity, authResultCallback);
  }

  public static void loginWithPlatform(Activity activity, String platform, boolean fb, PluginCallback callback) {
    UploadService.loginWithPlatform(activity, platform, fb, callback);
  }

  public static void verifyAccountAsync(String accountName, PluginCallback errorResultCallback) {
    // The age-signal check is posted to the UI executor, and the method returns before it runs.
    Task.UI_THREAD_EXECUTOR.execute(() -> RegistrationFlow.checkAgeSignals(accountName, errorResultCallback));
  }

  public static void recallSession(Activity origin, RecallToken recallToken, Session.SessionCallback authCallback) {
    UploadService.recallSession(origin, recallToken, authCallback);
  }

  /**
   * @return the restored session, or null if none could be restored
   */
  public static Session restoreOrCreateSession() {
    // check for an open last session
    Session session = Session.getLastSession();
    // A last session still in TOKEN_AVAILABLE is reused, so repeated calls return the same object
    // without reading storage.
    if (session != null && session.getState() == SessionState.TOKEN_AVAILABLE) {
      return session;
    }

    // clear any existing last session
    Session.setLast(null);

    // A missing app id or app key returns null here, even though the last session was already
    // cleared above.
    String appId = SdkFacade.getAppId();
    if (TextUtils.isEmpty(appId)) {
      Logger.warn("Invalid appId, do you forget to invoke GGPlatform.setAppId() ? ");
      return null;
    }

    String appKey = SdkFacade.getAppKey();
    if (TextUtils.isEmpty(appKey)) {
      Logger.warn("Invalid appKey, do you forget to invoke GGPlatform.setAppKey() ? ");
      return null;
    }

    // try restore session
    CredentialStore tokenStore = TokenCache.createAccountSecurityToken();
    AccessToken2 token = tokenStore.load();

    // An absent or invalid token returns null without clearing the store; only an unknown login
    // type clears it.
    if (token == null || !token.isValid()) {
      return null;
    }

    Session.UserType userType = Session.UserType.fromValue(token.getLoginType());
    if (userType == null) {
      tokenStore.clear();
      return null;
    }

    // Unlike tryRestoreSession, the session gets no Activity and uses the loaded store directly.
    // On success it becomes the last session, not the active one.
    session = new Session.Builder()
        .setAppId(appId)
        .setAppKey(appKey)
        .setCredentialStore(tokenStore)
        .setLoginMode(LoginMode.LEGACY_ENABLED)
        .setUserType(userType)
        .build();

    if (session.getState() == SessionState.TOKEN_AVAILABLE) {
      Session.setLast(session);
      return session;
    }

    return null;
  }

  public static void loginWithAccountPicker(Activity activity, PluginCallback callback) {
    PhoneAuthHelper.fetchStatus(activity, callback);
  }

  public static void loginWithTiktokApp(Activity activity, PluginCallback authResultCallback) {
    UploadService.loginWithTiktokApp(activity, authResultCallback);
  }

  public static void setAppId(String appId) {
    SdkFacade.appId = appId;
  }

  /**
   * Logs the failed state, then builds a fresh session that copies the app key, login mode, app
   * id, user type and refresh token from the failed one. That session is made active before
   * Session.retry runs, and the failed session's isRetryable() value is passed to retry.
   */
  private static void handleLoginError(Activity activity, Session session, Session.SessionCallback callback) {
    Logger.error("ndk_login_auth_callback error %s", session.getState().toString());

    Session.Builder reloginBuilder = new Session.Builder(activity);
    reloginBuilder.setAppKey(session.getAppKey());
    reloginBuilder.setLoginMode(session.getLoginMode());
    reloginBuilder.setAppId(session.getAppId());
    reloginBuilder.setUserType(session.getUserType());
    reloginBuilder.setRefreshToken(session.getRefreshToken());

    Session reloginSession = reloginBuilder.build();
    Session.setActive(reloginSession);

    Session.retry(activity, callback, session.isRetryable());
  }

  /**
   * Called from the wrapped callbacks with the caller's original callback, so the retry reports to
   * it directly and bypasses the wrapper.
   */
  static void retryLogin(Activity activity, Session session, Session.SessionCallback callback) {
    handleLoginError(activity, session, callback);
  }

  /**
   * Only switches test mode on; nothing in this class switches it off.
   */
  public static void enableDebugMode() {
    SdkConfig.setTestMode(true);
  }

  public static void setAppKey(String appKey) {
    SdkFacade.appKey = appKey;
  }

  public static String getSdkVersion() {
    return "4.0.42";
  }

  public static void setClientId(String s) {
    SdkFacade.clientId = s;
  }

  /**
   * startLogin, loginNormal and swapAccount wrap the callback without retry, so error states reach
   * the caller unchanged.
   */
  public static void startLogin(Activity origin, final Session.SessionCallback callback) {
    Session.start(origin, wrapSessionCallback(origin, callback));
  }

  public static void sendRegistrationInfo(final AgeGroup ageGroup) {
    // The age group is applied on the UI executor, so it takes effect only after this method has
    // returned.
    Task.UI_THREAD_EXECUTOR.execute(() -> {
      RegistrationFlow.setAgeSignalsConfig(ageGroup);
    });
  }

  public static void loginNormal(Activity origin, final Session.SessionCallback callback) {
    Session.login(origin, "normal", wrapSessionCallback(origin, callback));
  }

  public static void loginWithLineApp(Activity origin, PluginCallback authResultCallback) {
    UploadService.loginWithLineApp(origin, authResultCallback);
  }

  public static void swapAccount(Activity origin, final Session.SessionCallback callback) {
    Session.swap(origin, "account_swap", wrapSessionCallback(origin, callback));
  }

  public static void loginWithEmail(Activity origin, String address, String password, PluginCallback callback) {
    PhoneAuthHelper.verifyOtp(origin, address, password, callback);
  }

  /**
   * Maps platform codes to package checks. Codes 1 and 15 each accept either of two packages,
   * codes 3, 11, 5, 6 and 16 check one package each, and any other code returns false. For
   * example, code 15 returns true when only the second of its packages is installed.
   */
  public static boolean isPlatformInstalled(Context context, int socialPlatform) {
    if (socialPlatform != 1) {
      if (socialPlatform == 3) {
        return AccountUtils.isAppInstalled("com.facebook.katana", context);
      }
      if (socialPlatform == 11) {
        return AccountUtils.isAppInstalled("com.twitter.android", context);
      }
      if (socialPlatform == 5) {
        return AccountUtils.isAppInstalled("com.vkontakte.android", context);
      }
      if (socialPlatform == 6) {
        return AccountUtils.isAppInstalled("jp.naver.line.android", context);
      }
      if (socialPlatform == 15) {
        return AccountUtils.isAppInstalled("com.zhiliaoapp.musically", context) || AccountUtils.isAppInstalled("com.ss.android.ugc.trill", context);
      }
      if (socialPlatform == 16) {
        return AccountUtils.isAppInstalled("com.google.android.youtube", context);
      }
      return false;
    }

    return AccountUtils.isAppInstalled("com.ixtefen.gas", context) || AccountUtils.isAppInstalled("com.ixtefen.gaslite", context);
  }

  public static void linkAccount(Activity origin, String accessToken, String type, final PluginCallback callback) {
    PhoneAuthHelper.bindPhone(origin, accessToken, type, callback);
  }

  /**
   * Covers fewer codes than isPlatformInstalled, so 15 and 16 return 0 like unknown codes. For
   * code 1, the first package's version is used when that package is installed; otherwise the
   * second package is queried even if it is absent, and the result then depends on
   * AccountUtils.getInstalledVersion.
   */
  public static int getPlatformVersion(Activity activity, int socialPlatform) {
    if (socialPlatform != 1) {
      if (socialPlatform == 3) {
        return AccountUtils.getInstalledVersion(activity, "com.facebook.katana");
      }
      if (socialPlatform == 11) {
        return AccountUtils.getInstalledVersion(activity, "com.twitter.android");
      }
      if (socialPlatform == 5) {
        return AccountUtils.getInstalledVersion(activity, "com.vkontakte.android");
      }
      if (socialPlatform != 6) {
        return 0;
      }
      return AccountUtils.getInstalledVersion(activity, "jp.naver.line.android");
    }

    if (AccountUtils.isAppInstalled("com.ixtefen.gas", activity)) {
      return AccountUtils.getInstalledVersion(activity, "com.ixtefen.gas");
    }
    return AccountUtils.getInstalledVersion(activity, "com.ixtefen.gaslite");
  }

  /**
   * Retry is enabled here; authorizeSession is the only caller.
   */
  private static Session.SessionCallback wrapSessionCallbackWithRetry(Activity activity, Session.SessionCallback callback) {
    Preconditions.checkNotNull(callback, "Session Callback to be wrapped cannot be null");
    return createSessionCallback(activity, callback, true);
  }

  /**
   * Both paths clear AccountCredentialCache and return the logout message from CommonCache.
   */
  public static String logout(Context context) {
    final Session cachedSession = Session.getCachedSession();
    if (cachedSession != null) {
      // With a cached session, logout switches back to it. Its own token store is cleared and the
      // cached slot emptied, then the session is persisted into a fresh TokenCache, made active,
      // and its access token is saved to that cache.
      cachedSession.getTokenStore().clear();
      
      Session.setCached(null);
      
      CredentialStore tokenCache = new TokenCache(context);
      cachedSession.persist(tokenCache);
      Session.setActive(cachedSession);
      tokenCache.saveToken(cachedSession.getAccessToken());
    } else {
      // Without a cached session, every session slot is cleared.
      Session.clearSessions();
    }

    AccountCredentialCache.getInstance().clear();
    return CommonCache.getInstance(context).getLogoutMessage();
  }

  /**
   * Returns a callback that diverts a retryable error to retryLogin instead of reporting it. A
   * null session is passed through to the caller together with its exception.
   */
  private static Session.SessionCallback createSessionCallback(final Activity activity, final Session.SessionCallback callback, final boolean retryOnError) {
    Preconditions.checkNotNull(callback, "Session Callback to be wrapped cannot be null");
    Session.SessionCallback secureCallback = new Session.SessionCallback() {
      @Override
      public void onSessionProcessed(Session session, Exception exception) {
        if (session != null) {
          switch (session.getState()) {
            case INSPECTION_WITH_ERROR:
            case CLOSED_WITH_ERROR:
              // Only the two error states with a retryable code and retryOnError set go to
              // retryLogin, and in that case the caller's callback is not invoked here. Without a
              // break, a non-retryable error falls through to default, so the caller sees the
              // failed session.
              if (ErrorCode2.isRetryable(session.getErrorCode()) && retryOnError) {
                retryLogin(activity, session, callback);
                return;
              }
            default:
              callback.onSessionProcessed(session, exception);
          }
        } else {
          callback.onSessionProcessed(null, exception);
        }
      }
    };
    return secureCallback;
  }

  public static void sendFacebookGameMessage(final Activity activity, String title, String message, final String object_id, final String action, final com.zalsabex.sdk.plugin.PluginCallback igmCallback) {
    // object_id is passed as the builder's link and action as its picture.
    GameMessage gameMessage = new GameMessage.Builder()
            .title(title)
            .message(message)
            .link(object_id)
            .picture(action)
            .build();

    PluginManager.getInstance().execute(activity, "facebook.game.message", gameMessage, igmCallback);
  }

  /**
   * Retry is disabled here, and createSessionCallback checks the same precondition again.
   */
  private static Session.SessionCallback wrapSessionCallback(final Activity activity, final Session.SessionCallback callback) {
    Preconditions.checkNotNull(callback, "Session Callback to be wrapped cannot be null");
    return createSessionCallback(activity, callback, false);
  }

  public static void shareGasText(Activity activity, ShareContent2 content, com.zalsabex.sdk.plugin.PluginCallback shareResultCallback) {
    Session activeSession = Session.getActiveSession();
    // Does nothing, and never calls the callback, unless there is an active session whose user
    // type matches the one checked here.
    if (activeSession == null || !(activeSession.getUserType() == Session.UserType.GARENA)) {
      return;
    }
    PluginManager.getInstance().execute(activity, "gas.share.text", content, shareResultCallback);
  }

  /**
   * The Facebook, TikTok and VK share calls pass their content unchanged to PluginManager under
   * fixed action names. Unlike shareGasText and shareGasPhoto, they make no session check.
   */
  public static void shareFacebookFallback(Activity activity, FacebookShareContent content, com.zalsabex.sdk.plugin.PluginCallback shareResultCallback) {
    PluginManager.getInstance().execute(activity, "facebook.share.fallback", content, shareResultCallback);
  }

  public static void shareGasUrl(final Activity activity, final int type, String message, String title, String image, String description, String url, String appId, final ShareResultCallback callback) {
    // Without an active session nothing is shared, and the callback is not called.
    if (Session.getActiveSession() == null) {
      return;
    }
    // The app id is parsed with Integer.parseInt, so the active session's id must be a decimal
    // int; unlike getAppIdNumber, there is no -1 fallback.
    final int appIdNumber = Integer.parseInt(Session.getActiveSession().getAppId());

    // Only share flag 1 sends anything; any other value logs an error, and the callback is never
    // called.
    if (Session.getActiveSession().getShareFlag() == 1) {
      // The description argument is not passed to the builder, so the content keeps the builder's
      // empty default.
      ShareContent2 content = new ShareContent2.ShareContentBuilder(appIdNumber)
          .setType(type)
          .setUrl(url)
          .setMessage(message)
          .setImage(image)
          .setTitle(title)
          .build();

      PluginManager.getInstance().execute(activity, "gas.share.url", content, new com.zalsabex.sdk.plugin.PluginCallback<Object>() {
        @Override
        public void onPluginResult(Object pluginResult) {
          // The plugin result is cast to PluginResult and rewrapped as a ShareResult with type 1,
          // copying its data and message.
          PluginResult result = (PluginResult) pluginResult;
          final ShareResult shareResult = new ShareResult();
          shareResult.type = 1;
          shareResult.data = result.data;
          shareResult.message = result.message;
          callback.onPluginResult(shareResult);
        }
      });
    } else {
      Logger.error("Unsupported Platform Chosen");
    }
  }

  public static void shareGasPhoto(Activity activity, Message message, com.zalsabex.sdk.plugin.PluginCallback callback) {
    Session activeSession = Session.getActiveSession();
    if (activeSession == null || !(activeSession.getUserType() == Session.UserType.GARENA)) {
      return;
    }

    PluginManager.getInstance().execute(activity, "gas.share.photo", message, callback);
  }

  /**
   * Typed callback aliases, each fixing only the result type of the plugin callback.
   */
  public interface ShareResultCallback extends com.zalsabex.sdk.plugin.PluginCallback<ShareResult> {}

  public interface PluginCallback<T> extends com.zalsabex.sdk.plugin.PluginCallback<T> {}

  public interface ProfileCallback extends com.zalsabex.sdk.plugin.PluginCallback<AuthResult.ProfileResult> {}

  public interface BalanceCallback extends com.zalsabex.sdk.plugin.PluginCallback<AuthResult.BalanceResult> {}

  public interface ResultCallback extends com.zalsabex.sdk.plugin.PluginCallback<AuthResult.ErrorResult> {}

  public interface SessionResultCallback extends com.zalsabex.sdk.plugin.PluginCallback<AuthResult.SessionResult> {}

  public interface TokenCallback extends com.zalsabex.sdk.plugin.PluginCallback<AuthResult.TokenResult> {}


  public static void inviteFacebookFriends(final Activity activity, final String inviteTitle, final String inviteMessage, final com.zalsabex.sdk.plugin.PluginCallback callback) {
    // Sets the invite fields in an instance initializer of an anonymous InviteArgs subclass.
    FacebookPlugin.InviteArgs inviteArgs = new FacebookPlugin.InviteArgs() {
      {
        title = inviteTitle;
        message = inviteMessage;
      }
    };
    PluginManager.getInstance().execute(activity, "facebook.invite", inviteArgs, callback);
  }

  /**
   * Sets the environment used by the SDK.
   *
   * @param environment Desired environment to be used
   */
  public static void addTokenListener(SdkConfig.Environment environment) {
    SdkConfig.setEnvironment(environment);
  }

  public static void shareFacebook(final Activity activity, final FacebookShareContent shareContent, final com.zalsabex.sdk.plugin.PluginCallback shareResultCallback) {
    PluginManager.getInstance().execute(activity, "facebook.share", shareContent, shareResultCallback);
  }

  public static void shareTiktok(final Activity activity, final ShareContent originShareContent, final com.zalsabex.sdk.plugin.PluginCallback shareResultCallback) {
    PluginManager.getInstance().execute(activity, "tiktok.share", originShareContent, shareResultCallback);
  }

  public static void shareVk(final Activity activity, final VkShareContent content, final com.zalsabex.sdk.plugin.PluginCallback shareResultCallback) {
    PluginManager.getInstance().execute(activity, "vk.share", content, shareResultCallback);
  }

  public static void loginWithCredentials(Activity activity, String username, String password, PluginCallback authResultCallback) {
    PhoneAuthHelper.unbindPhone(activity, username, password, authResultCallback);
  }

  public static void prepareAccount() {
    // The dismissal is posted to the UI executor instead of running on the calling thread.
    Task.call(() -> {
          RegistrationFlow.dismissDialog();
          return null;
        },
        Task.UI_THREAD_EXECUTOR);
  }

  public interface NoOpCallback {}
}
