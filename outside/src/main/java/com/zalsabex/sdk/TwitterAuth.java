/*
 * Runs a Twitter login through the bundled Twitter client and trades the returned token and secret
 * for a login result from the backend. startAuth hands the activity and the callback field to a
 * lazily created client. onActivityResult passes back any result that carries that client's
 * request code. The callback's failure method reports USER_CANCELLED or ERROR. Its success method
 * reads the token pair and, through onTokenReceived and submitToken, starts exchangeTwitterToken.
 * That method runs LoginTokenService in the background, then on the UI thread deliverLoginResult
 * saves any returned token to the matching session and passes the result to client.onResult.
 */
package com.zalsabex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.service.LoginTokenService;
import com.ixtefen.pay.android.ErrorCode2;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.u_2;
import com.twitter.sdk.android.core.v_2;
import com.twitter.sdk.android.core.x_2;

class TwitterAuth extends AudioDumpController {
    /**
     * Volatile so that the unlocked null check in getTwitterClient sees a fully constructed
     * instance published by another thread.
     */
    private volatile k6.e_2 twitterClient;
    private final Activity activity;
    public static final String TAG = "y0";

    TwitterAuth(SdkResult sdk) {
        super(sdk);
        activity = sdk.getHost().getContext();
    }

    private final com.twitter.sdk.android.core.b_2 callback = new com.twitter.sdk.android.core.b_2() {
        @Override
        public void c(v_2 e) {
            Log.d(TAG, e.toString());
            // The cancel case is recognised only by this substring in the failure's text; any
            // other failure is reported as a generic ERROR.
            if (e.toString().contains("Authorize canceled.")) {
                notifyCancelled(TwitterAuth.this, ErrorCode2.USER_CANCELLED);
            } else {
                notifyCancelled(TwitterAuth.this, ErrorCode2.ERROR);
            }
        }

        @Override
        public void d(com.twitter.sdk.android.core.i_2 result) {
            // The token is taken from the active session, not from the callback result
            TwitterAuthToken authToken = (TwitterAuthToken) ((x_2) u_2.f().g().c()).a();
            String token = authToken.token;
            String secret = authToken.secret;
            Log.d(TAG, "Got twitter token");

            // Empty or null values are rejected later in submitToken, not here.
            onTokenReceived(TwitterAuth.this, token, secret);
        }
    };

    @Override
    boolean startAuth(final SdkResult.Callback callback) {
        Logger.debug("Start twitter auth");
        if (callback == null) {
            return false;
        }

        // this.callback is the listener field, not the callback parameter, which is only checked
        // for null.
        getTwitterClient().a(activity, this.callback);
        return true;
    }



    private void exchangeTwitterToken(final String token, final String secret, final SdkResult.Callback callback) {
        // The pending request passed in supplies the application id, key and redirect URI used by
        // the backend exchange.
        bolts.Task.callInBackground(() -> LoginTokenService.loginWithTwitter(token, secret,
                    callback.getApplicationId(),
                    Session.getApplicationKey(callback),
                    callback.getRedirectUri()))
                .continueWith(task -> {
                    // The continuation runs on the UI thread executor, so deliverLoginResult and
                    // client.onResult run on the main thread; a faulted task maps to
                    // GOP_ERROR_SERVER and a cancelled one to UNKNOWN_ERROR.
                    if (task.isFaulted()) {
                        deliverLoginResult(SdkResult.Result.fromErrorCode(ErrorCode2.GOP_ERROR_SERVER.getCode()));
                    } else if (task.isCancelled()) {
                        deliverLoginResult(SdkResult.Result.fromErrorCode(ErrorCode2.UNKNOWN_ERROR.getCode()));
                    } else {
                        deliverLoginResult((SdkResult.Result) task.getResult());
                    }
                    return null;
                }, bolts.Task.UI_THREAD_EXECUTOR);
    }


    @Override
    boolean onActivityResult(int requestCode, int resultCode, Intent data, SdkResult.Callback callback) {
        // Returns false for any other request code and leaves that result untouched.
        if (requestCode == getTwitterClient().d()) {
            getTwitterClient().f(requestCode, resultCode, data);
            return true;
        }
        return false;
    }

    /**
     * Double-checked locking creates the client at most once per TwitterAuth instance; the lock is
     * taken only while the field is still null.
     */
    private k6.e_2 getTwitterClient() {
        if (twitterClient == null) {
            synchronized (TwitterAuth.class) {
                if (twitterClient == null) {
                    twitterClient = new k6.e_2();
                }
            }
        }
        return twitterClient;
    }

    private void deliverResult(ErrorCode2 errorCode) {
        final SdkResult.Result result = SdkResult.Result.fromErrorCode(errorCode.getCode());
        client.onResult(result);
    }

    private void deliverLoginResult(final SdkResult.Result result) {
        // Store the new token on the session that belongs to the pending request
        if (result != null && result.token != null) {
            final Session session = Session.getCurrentSession();
            // The token is saved only when findMatching returns a session for the pending
            // request's token provider; otherwise nothing is stored.
            Session s = Session.findMatching(client.getPendingRequest().getTokenProvider(), session);
            if (s != null) {
                s.getTokenStore().save(result.token);
            }
        }
        client.onResult(result);
    }


    private void submitToken(String token, String secret) {
        // Both values must be non-empty; if either one is missing, the call reports
        // SESSION_NOT_INITIALIZED and no network call is made.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(secret)) {
            exchangeTwitterToken(token, secret, client.getPendingRequest());
        } else {
            final SdkResult.Result result = SdkResult.Result.fromErrorCode(ErrorCode2.SESSION_NOT_INITIALIZED.getCode());
            client.onResult(result);
        }
    }

    /**
     * Static bridges let the anonymous callback reach the private instance methods through the
     * TwitterAuth.this it passes in.
     */
    static void notifyCancelled(TwitterAuth twitterAuth, ErrorCode2 errorCode) {
        twitterAuth.deliverResult(errorCode);
    }

    static void onTokenReceived(TwitterAuth twitterAuth, String token, String secret) {
        twitterAuth.submitToken(token, secret);
    }
}
