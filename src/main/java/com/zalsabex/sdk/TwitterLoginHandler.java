/*
 * Runs Twitter authorisation from the activity captured at construction and reports back through
 * one shared callback. The callback either maps a failure to an error code or reads the token pair
 * from TwitterCore's active session and passes it to handleTokens, which checks the pair before
 * the background exchange. handleActivityResult must forward Twitter's request code, or the
 * callback never fires. The TwitterAuthClient is created lazily on first use.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalsabex.sdk.LoginContext.LoginParams;
import com.zalsabex.sdk.LoginContext.LoginResult;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import com.ixtefen.pay.android.ErrorCode2;

import com.zalsabex.sdk.networking.service.LoginTokenService;
import bolts.Task;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.zalsabex.sdk.helper.Logger;

/**
 * Twitter login. It authorises through TwitterAuthClient, then exchanges the token and secret
 * with the server on a background task. On success it stores the access token in the resolved
 * session before delivering the result.
 */
class TwitterLoginHandler extends AuthHandler {

    public static final String TAG = "v";

    /**
     * Taken once from the activity host when the handler is built; authorize always uses this
     * instance.
     */
    private final Activity activity;

    /**
     * Marked volatile so that the double-checked creation in getTwitterAuthClient publishes a
     * fully built client.
     */
    private volatile TwitterAuthClient twitterAuthClient;

    TwitterLoginHandler(LoginContext context) {
        super(context);
        activity = context.getActivityHost().getActivity();
    }

    private final Callback<TwitterSession> twitterCallback = new Callback<TwitterSession>() {
        @Override
        public void failure(TwitterException exception) {
            Log.d(TwitterLoginHandler.TAG, exception.toString());
            // Cancellation is recognised only by the text "Authorize canceled." in the exception
            // string; any other failure maps to ERROR.
            ErrorCode2 code = exception.toString().contains("Authorize canceled.") ? ErrorCode2.USER_CANCELLED : ErrorCode2.ERROR;
            TwitterLoginHandler.reportFailure(TwitterLoginHandler.this,code);
        }

        @Override
        public void success(Result<TwitterSession> result) {
            // The Result argument is not used; the tokens come from the session manager's active
            // session.
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            TwitterAuthToken twitterToken = session.getAuthToken();
            String token = twitterToken.token;
            String secret = twitterToken.secret;
            Log.d(TwitterLoginHandler.TAG, "Twitter token received");
            TwitterLoginHandler.onTokensReceived(TwitterLoginHandler.this, token, secret);
        }
    };

    @Override
    boolean startAuth(LoginParams params) {
        Logger.debug( "Start twitter auth");
        if (params == null) {
            return false;
        }
        getTwitterAuthClient().authorize(activity, twitterCallback);
        return true;
    }

    private void handleTokens(String token, String secret) {
        // A missing token or secret fails with SESSION_NOT_INITIALIZED and skips the server call.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(secret)) {
            LoginResult result = LoginResult.failure(ErrorCode2.SESSION_NOT_INITIALIZED.getCode());
            context.deliverResult(result);
            return;
        }
        exchangeTokens(token, secret, context.getParams());
    }

    static void onTokensReceived(TwitterLoginHandler handler, String token, String secret) {
        handler.handleTokens(token, secret);
    }

    static void reportFailure(TwitterLoginHandler handler, ErrorCode2 code) {
        handler.deliverError(code);
    }

    @Override
    boolean handleActivityResult(int requestCode, int resultCode, Intent data, LoginParams params) {
        // Only results matching the client's request code are forwarded, which lets
        // TwitterAuthClient invoke twitterCallback. Returning false tells the caller the result
        // was not consumed.
        if (requestCode == getTwitterAuthClient().getRequestCode()) {
            getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
            return true;
        }
        return false;
    }

    private TwitterAuthClient getTwitterAuthClient() {
        if (twitterAuthClient == null) {
            // The lock is taken on the class, while the client is stored per handler instance.
            synchronized(TwitterLoginHandler.class) {
                if (twitterAuthClient == null) {
                    twitterAuthClient = new TwitterAuthClient();
                }
            }
        }

        return twitterAuthClient;
    }

    private void exchangeTokens(final String token, final String secret, final LoginParams params) {
        // fetchTwitterLogin runs on a background thread, and onTwitterExchangeDone runs on the UI
        // thread executor.
        Task.callInBackground(() -> fetchTwitterLogin(token, secret, params))
                .continueWith(asyncTask -> onTwitterExchangeDone(asyncTask), Task.UI_THREAD_EXECUTOR);
    }

    private static LoginResult fetchTwitterLogin(String token, String secret, LoginParams params)
            throws Exception {
        return LoginTokenService.loginWithTwitter(token, secret, params.getClientId(),
                Session.buildClientInfo(params),
                params.getLoginOptions());
    }

    private Void onTwitterExchangeDone(Task<LoginResult> result) throws Exception {
        LoginResult lResult;
        // A faulted task maps to NETWORK_EXCEPTION and a cancelled one to UNKNOWN_ERROR; otherwise
        // the server's result, possibly null, is passed on.
        if (result.isFaulted()) {
            lResult = LoginResult.failure(ErrorCode2.NETWORK_EXCEPTION.getCode());
        } else if (result.isCancelled()) {
            lResult = LoginResult.failure(ErrorCode2.UNKNOWN_ERROR.getCode());

        } else {
            lResult = result.getResult();
        }
        deliverResult(lResult);
        return null;
    }

    private void deliverError(@NonNull final ErrorCode2 errorCode) {
        LoginResult result = LoginResult.failure(errorCode.getCode());
        context.deliverResult(result);
    }

    private void deliverResult(LoginResult result) {
        // A token is stored only when the result carries one. It goes into the session that
        // Session.resolve picks from the params' session context and the current session. A null
        // result, or one without a token, is delivered unchanged.
        if (result != null && result.accessToken != null) {
            Session currentSession =  Session.getCurrent();
            Session sdk = Session.resolve(context.getParams().getSessionContext(), currentSession);
            if (sdk != null) {
                sdk.getTokenHolder().setAccessToken(result.accessToken);
            }
        }
        context.deliverResult(result);
    }
}
