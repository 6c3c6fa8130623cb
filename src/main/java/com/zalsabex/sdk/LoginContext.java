/*
 * Ties one login attempt to its Session and Activity. Session creates one in each open(), with
 * LoginParams built from the session and the login scenario. Handlers report back through
 * deliverResult, which runs Session.onLoginResult on the UI thread through bolts. LoginResult is
 * the value passed back: a success carries a token, and a failure carries an error code and,
 * optionally, error and message text.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Context;

import com.ixtefen.pay.android.ErrorCode2;

import bolts.Task;
import token.AccessToken2;

/**
 * What a login handler works with: the session's parameters, the activity, and the way back to
 * the session with the result.
 */
public class LoginContext {
    private final Session session;
    private final Activity activity;
    private final LoginParams params;

    LoginContext(Session session, Activity activity, String loginScenario) {
        this.session = session;
        this.activity = activity;
        this.params = new LoginParams(session, loginScenario);
    }

    public LoginParams getParams() {
        return params;
    }

    public Activity getActivity() {
        return activity;
    }

    public LoginContext getActivityHost() {
        return this;
    }

    public Context getContext() {
        // Returns the application context, which does not end with the activity.
        return activity.getApplicationContext();
    }

    /** Hands the result to the session on the main thread. */
    public void deliverResult(final LoginResult result) {
        // Task.call with UI_THREAD_EXECUTOR runs the lambda on the main thread, so results sent
        // through here change session state there, whichever thread the handler finished on.
        Task.call(() -> {
            session.onLoginResult(result);
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    public void onEmptyResult() {
        // Reports a failure with UNKNOWN_ERROR's code and no token.
        deliverResult(LoginResult.failure(ErrorCode2.UNKNOWN_ERROR.getCode()));
    }

    public static class LoginParams {
        private final Session session;
        private final String loginScenario;

        LoginParams(Session session, String loginScenario) {
            this.session = session;
            this.loginScenario = loginScenario;
        }

        /**
         * The session's app id serves as the client id, and its app key as the client secret.
         */
        public String getClientId() {
            return session.getAppId();
        }

        public String getClientSecret() {
            return session.getClientSecret();
        }

        /**
         * The login scenario that Session passed in. Session.buildClientInfo treats any non-null
         * value as a binding or swap login.
         */
        public String getLoginOptions() {
            return loginScenario;
        }

        public Session getSessionContext() {
            return session;
        }
    }

    public static class LoginResult {
        public final int errorCode;
        public final String error;
        public final String message;
        public final AccessToken2 accessToken;

        private LoginResult(int errorCode, String error, String message, AccessToken2 accessToken) {
            this.errorCode = errorCode;
            this.error = error;
            this.message = message;
            this.accessToken = accessToken;
        }

        /**
         * accessToken is null exactly for failures, and Session.onLoginResult tells the two apart
         * by it alone, not by errorCode.
         */
        public static LoginResult success(AccessToken2 token) {
            return new LoginResult(ErrorCode2.SUCCESS.getCode(), null, null, token);
        }

        public static LoginResult failure(int errorCode) {
            return new LoginResult(errorCode, null, null, null);
        }

        public static LoginResult failureWithMessage(String error, String message, int errorCode) {
            return new LoginResult(errorCode, error, message, null);
        }
    }
}
