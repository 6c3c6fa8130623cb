package com.zalsabex.sdk;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.zalsabex.sdk.Session.SessionCallback;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.zalsabex.sdk.networking.service.LoginTokenService;
import com.zalsabex.sdk.plugin.PluginCallback;
import com.ixtefen.pay.android.ErrorCode2;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;

import errors.AuthException;

import plugin.PayResult;

import bolts.Task;

/**
 * Static entry point for the SDK. All state lives in static fields, so the values set here are
 * shared by every caller in the process.
 */
@SuppressWarnings({"SameReturnValue", "squid:S3252"})
public class PlatformSdk {

    public interface ResultCallback<T> extends PluginCallback<T> {
    }

    /**
     * Stores the active session's token on the server under the signed-in Play Games player's
     * recall session id
     *
     * @param activity Current Activity
     * @param resultCallback with the result of the request
     */
    public static void writeSessionToPgs(final Activity activity, final ResultCallback<PayResult<SaveTokenResponse>> resultCallback) {
        PlayGames.getRecallClient(activity).requestRecallAccess().addOnCompleteListener(task -> {
            Session session = Session.getActiveSession();
            if (!task.isSuccessful()) {
                resultCallback.onPluginResult(PayResult.error(ErrorCode2.ERROR, task.getException()));
            } else if (session == null || session.getAccessToken() == null) {
                resultCallback.onPluginResult(PayResult.error(ErrorCode2.SESSION_NOT_INITIALIZED, new AuthException(ErrorCode2.SESSION_NOT_INITIALIZED)));
            } else {
                deliver(LoginTokenService.saveToken(session.getAccessToken().getToken(), task.getResult().getSessionId()), resultCallback);
            }
        });
    }

    /**
     * This is used to retrieve the recall token stored under the signed-in Play Games player's
     * recall session id
     *
     * @param activity Current Activity
     * @param resultCallback with the result of the request
     */
    public static void readSessionFromPgs(Activity activity, final ResultCallback<PayResult<RecallTokenResponse>> resultCallback) {
        PlayGames.getRecallClient(activity).requestRecallAccess().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                resultCallback.onPluginResult(PayResult.error(ErrorCode2.ERROR, task.getException()));
            } else {
                deliver(LoginTokenService.recallToken(task.getResult().getSessionId()), resultCallback);
            }
        });
    }

    /** A faulted request is answered with NETWORK_EXCEPTION, on the UI thread. */
    private static <T> void deliver(Task<T> request, final ResultCallback<PayResult<T>> resultCallback) {
        request.continueWith(t -> {
            resultCallback.onPluginResult(t.isFaulted() ? PayResult.error(ErrorCode2.NETWORK_EXCEPTION, t.getError()) : PayResult.success(t.getResult()));
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Signs the player in to Play Games; the result is whether a player is signed in
     */
    public static void signInPgs(Activity activity, final ResultCallback<PayResult<Boolean>> resultCallback) {
        PlayGamesSdk.initialize(activity);
        deliverAuthentication(PlayGames.getGamesSignInClient(activity).signIn(), resultCallback);
    }

    /**
     * The result is whether a player is signed in to Play Games, without asking the player to
     */
    public static void checkAuthStatusInPgs(Activity activity, final ResultCallback<PayResult<Boolean>> resultCallback) {
        PlayGamesSdk.initialize(activity);
        deliverAuthentication(PlayGames.getGamesSignInClient(activity).isAuthenticated(), resultCallback);
    }

    private static void deliverAuthentication(com.google.android.gms.tasks.Task<AuthenticationResult> request, final ResultCallback<PayResult<Boolean>> resultCallback) {
        request.addOnCompleteListener(task -> resultCallback.onPluginResult(task.isSuccessful()
                ? PayResult.success(task.getResult().isAuthenticated())
                : PayResult.error(ErrorCode2.ERROR, task.getException())));
    }

    /**
     *  This is used to perform recall
     *
     * @param activity       Current Activity
     * @param recallToken    of the user
     * @param sessionCallback with the resulting session
     */
    public static void recallSession(@NonNull Activity activity, @NonNull RecallToken recallToken, @NonNull SessionCallback sessionCallback) {
        SdkFacade.recallSession(activity, recallToken, sessionCallback);
    }
}
