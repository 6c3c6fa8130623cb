/*
 * Manages login sessions. A Builder creates one and loads any stored token of its user type, so
 * the session can open without a platform login. Static slots (active, pending, cached, last,
 * binding) decide which session a start, login, swap or binding works on. Opening either checks
 * the stored token with the server in the background, or runs the user type's handler or its
 * Facebook or VK flow. Those paths end in onLoginResult on the main thread, which saves a token to
 * the session's credential store and calls the SessionCallback. The static slots are
 * unsynchronized fields.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.lifecycle.LifecycleOwner;

import com.zalsabex.sdk.cache.CredentialStore;
import com.zalsabex.sdk.cache.TokenCache;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.service.LoginTokenService;
import com.zalsabex.sdk.vk.VkLoginManager;
import com.ixtefen.pay.android.ErrorCode2;

import org.json.JSONObject;

import bolts.Task;
import errors.AuthException;
import token.AccessToken2;

/**
 * One login session: the app's id and key, the platform (user type) it logs in with, its state and
 * token. Logging in starts the platform's handler, which reports back through the LoginContext;
 * the token is kept in the session's credential store, so a later start can restore it.
 */
public class Session {

    /** The login platforms, by the login type the game and the server use. */
    public enum UserType {
        /**
         * These numbers are the login types stored in tokens and compared in the constructor;
         * fromValue returns null for any other value, such as 2.
         */
        GARENA(1), FACEBOOK(3), GUEST(4), VK(5), GOOGLE(8), TWITTER(11);

        private final int value;

        UserType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static UserType fromValue(int value) {
            for (UserType type : values()) {
                if (type.value == value) return type;
            }
            return null;
        }
    }

    public interface SessionCallback {
        void onSessionProcessed(Session session, Exception exception);
    }

    public interface CompletionCallback {
        void onComplete();
    }

    /**
     * The session that login opens by default and the only one isLoggedIn checks.
     */
    private static Session active;
    /**
     * Set while a handler or platform flow runs and cleared by onLoginResult; findByRequestCode
     * checks it first.
     */
    private static Session pending;
    /**
     * Opened instead of active by a login with the "normal" scenario, with its token kept in the
     * bind store.
     */
    private static Session cached;
    /**
     * Opened instead of active by an "account_swap" login, with its token kept in the account
     * security store.
     */
    private static Session last;
    /**
     * Taken and cleared by start(), so it is opened once at most.
     */
    private static Session binding;

    private final String appId;
    private final String appKey;
    private final LoginMode loginMode;
    private final UserType userType;
    /**
     * getRefreshToken returns this only while the session holds no access token.
     */
    private final String refreshToken;
    /**
     * Compared with activity result request codes by findByRequestCode. getPlatform returns the
     * user type value instead, not this field.
     */
    private final int platform;
    /**
     * Not final: persist() changes where later saves go and what clear() deletes.
     */
    private CredentialStore tokenStore;
    private AccessToken2 accessToken;
    /**
     * Becomes TOKEN_AVAILABLE when a stored or new token is held, and a closed state through
     * closeWithError.
     */
    private SessionState state = SessionState.OPENING;
    private int errorCode;
    /**
     * Non-null only while a handler-based login waits for its result, which findByRequestCode
     * requires.
     */
    private AuthHandler handler;
    private LoginContext loginContext;
    private SessionCallback callback;

    private Session(Builder b) {
        appId = b.appId;
        appKey = b.appKey;
        loginMode = b.loginMode;
        userType = b.userType;
        refreshToken = b.refreshToken;
        platform = b.platform;
        // Without a given store, the session uses a TokenCache on the builder's context.
        tokenStore = b.credentialStore != null ? b.credentialStore : new TokenCache(b.context);
        // A stored token of this session's platform opens it at once.
        AccessToken2 stored = tokenStore.load();
        // A token with an empty string or another login type is ignored, and so is any token when
        // userType is null. For example, a stored token of type 8 opens a GOOGLE session but not a
        // GUEST one.
        if (stored != null && !TextUtils.isEmpty(stored.getToken()) && userType != null
                && stored.getLoginType() == userType.getValue()) {
            accessToken = stored;
            state = SessionState.TOKEN_AVAILABLE;
        }
    }

    public static class Builder {
        private final Context context;
        private String appId;
        private String appKey;
        private LoginMode loginMode;
        private UserType userType;
        private CredentialStore credentialStore;
        private String refreshToken;
        private int platform;

        public Builder() {
            this(SdkFacade.getAppContext());
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAppId(String appId) { this.appId = appId; return this; }
        public Builder setAppKey(String appKey) { this.appKey = appKey; return this; }
        public Builder setLoginMode(LoginMode loginMode) { this.loginMode = loginMode; return this; }
        public Builder setUserType(UserType userType) { this.userType = userType; return this; }
        public Builder setCredentialStore(CredentialStore store) { this.credentialStore = store; return this; }
        public Builder setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; return this; }
        /** The platform's request code, by which activity results find this session. */
        public Builder setPlatform(int platform) { this.platform = platform; return this; }

        /**
         * Building already reads the credential store, so a new session may start in
         * TOKEN_AVAILABLE.
         */
        public Session build() {
            return new Session(this);
        }
    }

    public static Session getActiveSession() { return active; }
    /**
     * Returns the same value as getActiveSession.
     */
    public static Session getCurrent() { return active; }
    /** The session a login works for: its own, else the current one. */
    public static Session resolve(Session session, Session current) { return session != null ? session : current; }
    /**
     * These setters only replace a slot; they neither open nor clear the session.
     */
    public static void setActive(Session session) { active = session; }
    public static void setPending(Session session) { pending = session; }
    public static void setCached(Session session) { cached = session; }
    public static Session getCachedSession() { return cached; }
    public static void setLast(Session session) { last = session; }
    /** The platform-binding session, which the next start opens instead of the active one. */
    public static void setBinding(Session session) { binding = session; }
    public static Session getLastSession() { return last; }

    /**
     * Looks only at the active session, so a valid cached or last session does not count.
     */
    public static boolean isLoggedIn() {
        return hasValidToken(active);
    }

    public static boolean hasValidToken(Session session) {
        // Only the token's own isValid() is consulted, not the session's state.
        return session != null && session.accessToken != null && session.accessToken.isValid();
    }

    /** Forgets every session and the active session's stored token. */
    public static void clearSessions() {
        // Only the active session's store is cleared; the bind and account security stores keep
        // their tokens, and binding stays set.
        if (active != null) active.tokenStore.clear();
        active = pending = cached = last = null;
    }

    /** Forgets the swap session and the token it kept. */
    public static void clearSwapSession(CompletionCallback callback) {
        // Clears the account security store even when last is already null; the callback runs at
        // once on this thread.
        TokenCache.createAccountSecurityToken().clear();
        last = null;
        callback.onComplete();
    }

    /** Forgets the third-party (binding) session and the token it kept. */
    public static void clearThirdPartySession(CompletionCallback callback) {
        // Clears the bind store even when cached is already null; the callback runs at once on
        // this thread.
        TokenCache.createBindToken().clear();
        cached = null;
        callback.onComplete();
    }

    /** The session waiting for an activity result with this request code. */
    public static Session findByRequestCode(int requestCode, Activity activity) {
        // pending is checked before active, so the waiting session wins when both use the same
        // request code. A session whose handler has finished never matches.
        for (Session s : new Session[] {pending, active}) {
            if (s != null && s.handler != null && s.platform == requestCode) return s;
        }
        return null;
    }

    public static void start(Activity activity, SessionCallback callback) {
        // binding is cleared before it is used, so a second start falls back to login.
        Session session = binding;
        binding = null;
        if (session != null) {
            // Its token moves to the app-platform bind store before opening, and it opens with no
            // login scenario.
            session.persist(TokenCache.createAppPlatformBindToken());
            session.open(activity, null, callback);
            return;
        }
        // With no binding session, start behaves like authorize.
        login(activity, null, callback);
    }

    public static void authorize(Activity activity, SessionCallback callback) {
        login(activity, null, callback);
    }

    public static void swap(Activity activity, String loginScenario, SessionCallback callback) {
        login(activity, loginScenario, callback);
    }

    public static void retry(Activity activity, SessionCallback callback, boolean retryable) {
        // When the case is not retryable, the active session is reported as it is, possibly null,
        // without opening it.
        if (retryable) {
            start(activity, callback);
        } else {
            callback.onSessionProcessed(active, null);
        }
    }

    /** Opens the active session: a usable token ends it at once, else the platform's handler runs. */
    public static void login(Activity activity, String loginScenario, SessionCallback callback) {
        Session session = active;
        // A binding login opens the cached session, an account swap the last one; each keeps its
        // token in its own store, apart from the current session's.
        if ("normal".equals(loginScenario) && cached != null) {
            session = cached;
            // The session keeps this store from now on, for later logins as well.
            session.persist(TokenCache.createBindToken());
        } else if ("account_swap".equals(loginScenario) && last != null) {
            session = last;
            session.persist(TokenCache.createAccountSecurityToken());
        }
        // The callback gets a new session that is not put in any slot, closed with
        // SESSION_NOT_INITIALIZED. Building it still reads the default store, but with no
        // userType, any stored token is ignored.
        if (session == null) {
            // No session to open (at first start, or after a logout): a closed one reports the error.
            callback.onSessionProcessed(new Builder(activity).build()
                    .closeWithState(SessionState.CLOSED_WITH_ERROR, ErrorCode2.SESSION_NOT_INITIALIZED.getCode()), null);
            return;
        }
        session.open(activity, loginScenario, callback);
    }

    private void open(Activity activity, String loginScenario, SessionCallback callback) {
        // Each open replaces the callback and context, so a result still pending from an earlier
        // open reports to the new callback.
        this.callback = callback;
        loginContext = new LoginContext(this, activity, loginScenario);
        // A session already holding a token skips the platform login and only has the server check
        // that token; the login scenario then changes nothing.
        if (state == SessionState.TOKEN_AVAILABLE) {
            checkToken();
            return;
        }
        state = SessionState.OPENING;
        handler = createHandler(loginContext);
        // Set before the flow starts, so an activity result that arrives during the flow finds
        // this session.
        pending = this;
        // Facebook, and VK with a LifecycleOwner activity, return true and deliver later. VK
        // without one falls through to a null handler and closes with UNSUPPORTED_API, as GARENA
        // does.
        if (startPlatformFlow(activity)) {
            return;
        }
        if (handler == null || !handler.startAuth(loginContext.getParams())) {
            // pending still points here, but with handler null, findByRequestCode skips this
            // session.
            handler = null;
            closeWithError(SessionState.CLOSED_WITH_ERROR, ErrorCode2.UNSUPPORTED_API.getCode());
            // This failure calls the callback directly on the caller's thread, not through
            // deliverResult.
            callback.onSessionProcessed(this, null);
        }
    }

    private AuthHandler createHandler(LoginContext context) {
        // userType must be set here, because switching on a null enum throws NullPointerException.
        switch (userType) {
            case GUEST: return new GuestLoginHandler(context);
            case GOOGLE: return new PlayGamesLoginHandler(context);
            case TWITTER: return new TwitterLoginHandler(context);
            default: return null;
        }
    }

    /**
     * Facebook and VK log in through their own flows, which end in the same result. The VK flow
     * needs an activity that is a LifecycleOwner, as VK ID's calls take one.
     */
    private boolean startPlatformFlow(Activity activity) {
        final LoginContext context = loginContext;
        if (userType == UserType.FACEBOOK) {
            FacebookAuthFlow.INSTANCE.authenticate(context.getParams(), this).continueWith(task -> {
                if (task.isCancelled()) {
                    context.deliverResult(LoginContext.LoginResult.failure(ErrorCode2.USER_CANCELLED.getCode()));
                } else if (task.isFaulted()) {
                    Exception e = task.getError();
                    // An AuthException keeps its own error code; any other error is reported as
                    // UNKNOWN_ERROR.
                    ErrorCode2 code = e instanceof AuthException ? ((AuthException) e).getErrorCode() : ErrorCode2.UNKNOWN_ERROR;
                    context.deliverResult(LoginContext.LoginResult.failure(code.getCode()));
                } else {
                    context.deliverResult(LoginContext.LoginResult.success(task.getResult()));
                }
                return null;
            });
            // true tells open() that this flow will deliver the result itself.
            return true;
        }
        if (userType == UserType.VK && activity instanceof LifecycleOwner) {
            VkLoginManager vk = new VkLoginManager((LifecycleOwner) activity);
            vk.setCallback(result -> {
                if (!result.isSuccess()) {
                    context.deliverResult(LoginContext.LoginResult.failure(result.getErrorCode().getCode()));
                    return;
                }
                // A successful VK result is cast to VK ID's AccessToken, whose user ID and token
                // are exchanged with the server.
                com.vk.id.AccessToken vkToken = (com.vk.id.AccessToken) result.getData();
                // loginWithCredentials returns a LoginResult, which is delivered as it is; only an
                // exception becomes NETWORK_EXCEPTION.
                Task.callInBackground(() -> LoginTokenService.loginWithCredentials(String.valueOf(vkToken.getUserID()),
                        vkToken.getToken(), false, context.getParams().getLoginOptions()))
                        .continueWith(task -> {
                            context.deliverResult(task.isFaulted()
                                    ? LoginContext.LoginResult.failure(ErrorCode2.NETWORK_EXCEPTION.getCode()) : task.getResult());
                            return null;
                        });
            });
            vk.startLogin();
            return true;
        }
        return false;
    }

    /**
     * The server inspects the stored token; one it no longer takes is exchanged for a new one with
     * the refresh token, and one that cannot be refreshed is dropped from the store.
     */
    private void checkToken() {
        final AccessToken2 token = accessToken;
        final CredentialStore store = tokenStore;
        Task.callInBackground(() -> {
            // org.json's optString gives "" for a missing field, so a reply with no "error" or an
            // empty one means the token is still accepted.
            JSONObject inspect = LoginTokenService.verifyToken(token.getToken());
            if (inspect.optString("error").isEmpty()) {
                return LoginContext.LoginResult.success(token);
            }
            JSONObject json = LoginTokenService.refreshAccessToken(token.getRefreshToken());
            // A refresh reply counts as a new token only if it has "open_id", and the new token
            // keeps the old login type.
            if (json.has("open_id")) {
                return LoginContext.LoginResult.success(AccessToken2.parse(token.getLoginType(), json));
            }
            Logger.warn("token refresh failed: %s", json);
            // The store captured when the check began is cleared, so the next build will not
            // restore this token; the accessToken field itself is left as it is.
            store.clear();
            return LoginContext.LoginResult.failure(ErrorCode2.REFRESH_TOKEN_FAILED.getCode());
        }).continueWith(task -> {
            // An exception from either server call becomes NETWORK_EXCEPTION.
            loginContext.deliverResult(task.isFaulted()
                    ? LoginContext.LoginResult.failure(ErrorCode2.NETWORK_EXCEPTION.getCode()) : task.getResult());
            return null;
        });
    }

    /**
     * Whether a platform's token exchange asks the server not to create a grant (create_grant=false):
     * so a login made for a binding or a swap, which has a login scenario.
     */
    static boolean buildClientInfo(LoginContext.LoginParams params) {
        return params.getLoginOptions() != null;
    }

    /** The session holds its own token. */
    public Session getTokenHolder() { return this; }

    public void setAccessToken(AccessToken2 token) { accessToken = token; }

    void onLoginResult(LoginContext.LoginResult result) {
        // Cleared first, so that once its result is in, this session no longer matches
        // findByRequestCode.
        handler = null;
        if (pending == this) pending = null;
        if (result.accessToken != null) {
            // A handler may have handed the session its token already (Twitter's does).
            if (accessToken != result.accessToken) setAccessToken(result.accessToken);
            // The token is the session's platform's, whatever login type the exchange reported.
            accessToken.setLoginType(userType.getValue());
            // A success resets errorCode, so isRetryable reflects only the latest result.
            errorCode = 0;
            state = SessionState.TOKEN_AVAILABLE;
            // Saved to the current tokenStore, which persist() may have switched to a bind or swap
            // store.
            tokenStore.saveToken(accessToken);
        } else {
            // A failure leaves any earlier accessToken in the field but marks the session closed.
            closeWithError(SessionState.CLOSED_WITH_ERROR, result.errorCode);
        }
        // This is the callback from the latest open().
        if (callback != null) callback.onSessionProcessed(this, null);
    }

    /**
     * Sets only the state and code; it clears neither the token nor any static slot.
     */
    public void closeWithError(SessionState state, int errorCode) {
        this.state = state;
        this.errorCode = errorCode;
    }

    public Session closeWithState(SessionState state, int errorCode) {
        closeWithError(state, errorCode);
        return this;
    }

    /** Forgets this session's stored token, and the session where it is the last one. */
    public void clear() {
        // Clears only the store the session uses now; the active and cached slots are not reset.
        tokenStore.clear();
        if (last == this) last = null;
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // An activity result is passed on only while a handler waits, and its boolean answer is
        // ignored.
        if (handler != null) {
            handler.handleActivityResult(requestCode, resultCode, data, loginContext.getParams());
        }
    }

    /** Keeps the token in another store from now on. */
    public void persist(CredentialStore store) {
        // The constructor already loaded from the first store; this changes only where later saves
        // and clears go.
        tokenStore = store;
    }

    public SessionState getState() { return state; }
    public int getErrorCode() { return errorCode; }
    public String getAppId() { return appId; }
    public String getAppKey() { return appKey; }
    /**
     * The app key doubles as the client secret.
     */
    public String getClientSecret() { return appKey; }
    public LoginMode getLoginMode() { return loginMode; }
    public UserType getUserType() { return userType; }
    /**
     * The held token's refresh token takes precedence; the builder's value is a fallback for when
     * no token exists.
     */
    public String getRefreshToken() { return accessToken != null ? accessToken.getRefreshToken() : refreshToken; }
    /**
     * errorCode is 0 before any failure and after a success; ErrorCode2 decides which codes can be
     * retried.
     */
    public boolean isRetryable() { return ErrorCode2.isRetryable(errorCode); }
    public CredentialStore getTokenStore() { return tokenStore; }
    public AccessToken2 getAccessToken() { return accessToken; }
    public String getOpenId() { return accessToken != null ? accessToken.getOpenId() : null; }

    /** The login type the session logged in with, as the game records it. */
    public int getPlatform() { return userType != null ? userType.getValue() : 0; }

    /** Sharing to the platform's own app is open to its own accounts only. */
    public int getShareFlag() { return userType == UserType.GARENA ? 1 : 0; }
}
