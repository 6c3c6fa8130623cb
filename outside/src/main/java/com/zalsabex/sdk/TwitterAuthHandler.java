/*
 * Runs a Twitter login through the Twitter SDK, then exchanges the resulting token and secret with
 * the SDK backend for a result that is delivered to the AuthContext. startAuth launches the login
 * with the shared authCallback. The Twitter activity result must then reach handleActivityResult
 * so the client can finish and invoke that callback. On success the callback reads the active
 * session's token, handleTokens checks it, and exchangeTwitterToken calls AuthApi on a background
 * thread and handles the outcome on the UI thread, where a returned auth token is saved into a
 * newly attached session before delivery.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.service.AuthApi;
import com.ixtefen.pay.android.ErrorCode2;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import bolts.Task;

class TwitterAuthHandler extends AuthHandler {

    /**
     * Created lazily by getTwitterClient; volatile so that the double-checked locking there
     * publishes a fully built client to other threads.
     */
    private volatile twitter.TwitterLoginClient twitterClient;
    /**
     * Taken from the launcher when the handler is built, so each authorize call uses that same
     * activity.
     */
    private final Activity activity;

    public static final String TAG = "x0";

    /**
     * Maps a failure by matching the exception text: text containing "Authorize canceled." becomes
     * USER_CANCELLED and anything else becomes ERROR. On success the Result argument is ignored,
     * and the token is read from the Twitter SDK's active session instead.
     */
    private final Callback authCallback = new Callback() {
        @Override
        public void failure(TwitterException twitterException) {
            Log.d(TwitterAuthHandler.TAG, twitterException.toString());
            if (twitterException.toString().contains("Authorize canceled.")) {
                failWithCode(ErrorCode2.USER_CANCELLED);
            } else {
                failWithCode(ErrorCode2.ERROR);
            }
        }

        @Override
        public void success(Result result) {
            TwitterAuthToken authToken = (TwitterAuthToken)((TwitterSession) TwitterCore.getInstance().getSessionManager().getActiveSession()).getAuthToken();
            String token = authToken.token;
            String secret = authToken.secret;
            Log.d(TwitterAuthHandler.TAG, "Got twitter auth token");
            TwitterAuthHandler.this.handleTokens(token, secret);
        }
    };

    TwitterAuthHandler(AuthContext context) {
        super(context);
        activity = context.getLauncher().getContext();
    }

    /**
     * The lock is on the class object, which all instances share, while the field belongs to each
     * instance, so each handler still gets its own client.
     */
    private twitter.TwitterLoginClient getTwitterClient() {
        if (twitterClient == null) {
            synchronized (TwitterAuthHandler.class) {
                if (twitterClient == null) {
                    twitterClient = new twitter.TwitterLoginClient();
                }
            }
        }
        return twitterClient;
    }

    /**
     * Returns false for a null requestContext before touching the client; true only means the
     * login has started, and the outcome arrives through authCallback.
     */
    @Override
    boolean startAuth(AuthContext.AuthRequestContext requestContext) {
        Logger.debug("Start twitter auth");

        if (requestContext == null) {
            return false;
        }

        getTwitterClient().authorize(activity, authCallback);
        return true;
    }

    /**
     * Consumes only results whose request code matches the Twitter client's and passes them on to
     * it; any other code returns false and is not handled here.
     */
    @Override
    boolean handleActivityResult(int requestCode, int result, Intent data, AuthContext.AuthRequestContext context) {
        if (requestCode == getTwitterClient().getRequestCode()) {
            getTwitterClient().onActivityResult(requestCode, result, data);
            return true;
        }
        return false;
    }

    /**
     * A null or empty token or secret is reported as SESSION_NOT_INITIALIZED without contacting
     * the backend.
     */
    private void handleTokens(String token, String secret) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
            AuthContext.ResultCallback result = AuthContext.ResultCallback.fromCode(ErrorCode2.SESSION_NOT_INITIALIZED.getCode());
            context.deliverResult(result);
            return;
        }

        exchangeTwitterToken(token, secret, context.getRequestContext());
    }

    /**
     * A faulted exchange becomes GOP_ERROR_SERVER and a cancelled one UNKNOWN_ERROR; the
     * continuation runs on the UI thread executor.
     */
    private void exchangeTwitterToken(String token, String secret, AuthContext.AuthRequestContext requestContext) {
        final AuthContext.AuthRequestContext ctx = requestContext;
        final TwitterAuthHandler authHandler = TwitterAuthHandler.this;
        Task.callInBackground(() -> AuthApi.exchangeTwitterToken(token, secret, ctx.getAppId(), SdkSession.getAppKey(ctx), ctx.getPlatform()))
        .continueWith(task -> {
            if (task.isFaulted()) {
                authHandler.finishWithResult(AuthContext.ResultCallback.fromCode(ErrorCode2.GOP_ERROR_SERVER.getCode()));
            } else if (task.isCancelled()) {
                authHandler.finishWithResult(AuthContext.ResultCallback.fromCode(ErrorCode2.UNKNOWN_ERROR.getCode()));
            } else {
                authHandler.finishWithResult((AuthContext.ResultCallback)task.getResult());
            }
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void failWithCode(ErrorCode2 code) {
        AuthContext.ResultCallback result = AuthContext.ResultCallback.fromCode(code.getCode());
        context.deliverResult(result);
    }

    /**
     * Saves the token only when the result carries one and attachSession returns a session; the
     * result is delivered in every case, a null result included.
     */
    private void finishWithResult(AuthContext.ResultCallback result) {
        if (result != null && result.authToken != null) {
            SdkSession session = SdkSession.create();
            session = SdkSession.attachSession(context.getRequestContext().getContext(), session);
            if (session != null) {
                session.getTokenCache().saveToken(result.authToken);
            }
        }
        context.deliverResult(result);
    }
}
