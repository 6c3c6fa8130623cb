/*
 * Waits for a platform login to settle, then tries to exchange the guest access token for the new
 * platform token through AuthApi. A response whose result is zero clears the account and profile
 * caches and reports success to the stored listener. An error response, a nonzero result or an
 * unreadable result hands the stored session and listener to GameSdk.onSessionReady instead. A
 * login exception is forwarded to the listener before that same hand-off.
 */
package com.zalsabex.sdk;

import auth.Credentials;

import android.app.Activity;

import com.zalsabex.sdk.cache.AccountCache;
import com.zalsabex.sdk.cache.ProfileCache;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.helper.ResponseUtils;
import com.zalsabex.sdk.networking.service.AuthApi;

import org.json.JSONException;

/**
 * this callback is used to bind platform to the session when guest is logged in
 */

class PlatformBindCallback implements ZalsabexSdk.SessionListener {

    final ZalsabexSdk session;
    final ZalsabexSdk.SessionListener callback;
    /**
     * Guest credentials captured at construction; their access token is the one sent to be
     * replaced.
     */
    final Credentials credentials;
    final Activity activity;

    PlatformBindCallback(Activity activity, ZalsabexSdk session, ZalsabexSdk.SessionListener callback, Credentials credentials)
    {
        this.activity = activity;
        this.session = session;
        this.callback = callback;
        this.credentials = credentials;
    }

    @Override
    public void onSessionProcessed(ZalsabexSdk session, Exception exception) {
        if (session.getState() == SessionState.OPENING) {
            return;
        }
        if (exception == null) {
            if (session.getState() == SessionState.TOKEN_AVAILABLE) {
                Logger.info("bindPlatformWhenGuestLogin: login platform success");
                // The new token is read from the shared instance, not from the session passed in.
                String newToken = ZalsabexSdk.getInstance().getCredentials().getAccessToken();
                String guestToken = credentials.getAccessToken();
                // The lambda uses these locals; the local activity shadows the field of the same
                // name.
                Activity activity = this.activity;
                ZalsabexSdk targetSession = this.session;
                ZalsabexSdk.SessionListener callback = this.callback;
                AuthApi.exchangeGuestToken(newToken, guestToken, response -> {
                    if (ResponseUtils.hasError(response)) {
                        GameSdk.onSessionReady(activity, targetSession, callback);
                    }
                    else {
                        try {
                            com.zalsabex.sdk.helper.Logger.info("bind successful");
                            int result = response.getInt("result");
                            // Only a result of exactly 0 counts as bound; a result of 1, for
                            // example, takes the else branch and the session goes to
                            // onSessionReady unchanged.
                            if (result == 0) {
                                AccountCache.getInstance().clear();
                                ProfileCache.getInstance(GameSdk.getAppContext()).clear();
                                callback.onSessionProcessed(ZalsabexSdk.getInstance(), null);
                            } else {
                                com.zalsabex.sdk.helper.Logger.info("bind failed");
                                GameSdk.onSessionReady(activity, targetSession, callback);
                            }
                        } catch (JSONException ignored) {
                            GameSdk.onSessionReady(activity, targetSession, callback);
                        }
                    }
                });
                return;
            }
            else {
                GameSdk.onSessionReady(activity, this.session, this.callback);
                return;
            }
        }
        else {
            Logger.error("bindPlatformWhenGuestLogin: login platform fail with exception");
            // Control continues past this branch, so the onSessionReady call below also runs after
            // the exception is reported.
            callback.onSessionProcessed(ZalsabexSdk.getInstance(), exception);
        }
        GameSdk.onSessionReady(activity, this.session, this.callback);
    }
}
