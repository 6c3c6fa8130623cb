/*
 * Signs the user in through Google Play Games Services and exchanges the resulting server auth
 * code for a login result from the backend. startAuth initializes the Play Games SDK, stores the
 * sign-in client in playGamesClient and checks for an existing authentication. An authenticated
 * player goes straight to requestServerAuthToken; otherwise requestSignIn prompts first and then
 * continues there. requestServerAuthToken reads the client id, asks Play Games for server-side
 * access and passes the code to exchangeTokenWithServer, which calls LoginTokenService in a
 * background task. Once startAuth returns true, each asynchronous path ends in finishWith.
 */
package com.zalsabex.sdk;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;

import android.content.Intent;
import android.text.TextUtils;

import bolts.Task;

import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.service.LoginTokenService;
import com.ixtefen.pay.android.ErrorCode2;

public class PlayGamesAuth extends AudioDumpController {

    /**
     * Assigned in startAuth and then used by requestSignIn and requestServerAuthToken, so
     * startAuth has to run before either of them.
     */
    private GamesSignInClient playGamesClient;

    protected PlayGamesAuth(SdkResult sdk) {
        super(sdk);
    }

    @Override
    boolean startAuth(final SdkResult.Callback callback) {
        // Initialization and the client lookup happen before the argument checks, so
        // playGamesClient is set even when startAuth then returns false.
        PlayGamesSdk.initialize(client.getContext());
        playGamesClient = PlayGames.getGamesSignInClient(client.getActivity());
        Logger.debug("start Google Play Games Auth");
        // Returning false here, or after the app id check, starts no asynchronous work and
        // delivers no result to the client.
        if (callback == null) {
            return false;
        }
        if (!AccountUtils.isPlayGamesAppIdValid(client.getContext())) {
            Logger.debug("Invalid Google Play Games app id");
            return false;
        }
        // Reuse an existing Play Games sign-in if there is one, otherwise ask the user to sign in
        playGamesClient.isAuthenticated()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                        requestServerAuthToken();
                    } else {
                        requestSignIn();
                    }
                });
        // True means only that the check was started; the outcome arrives later through
        // client.onResult or client.onNoResult.
        return true;
    }

    @Override
    boolean onActivityResult(int requestCode, int resultCode, Intent data, SdkResult.Callback callback) {
        return true;
    }

    /**
     * Falls back to "Unknown" only for a null exception; if getMessage returns null, the string
     * concatenation in the callers produces "null".
     */
    private String errorMessage(Exception e) {
        String message = "Unknown";
        if (e != null) {
            message = e.getMessage();
        }
        return message;
    }

    /**
     * Wraps the reason in an error result that carries ErrorCode2.ERROR's code, with "error" as
     * the first argument.
     */
    private void reportError(String reason) {
        finishWith(SdkResult.Result.fromError("error", reason, ErrorCode2.ERROR.getCode()));
    }

    /**
     * A null result, for example from a server call that returned nothing, is signalled through
     * onNoResult instead of onResult.
     */
    private void finishWith(SdkResult.Result result) {
        if (result != null) {
            client.onResult(result);
        } else {
            client.onNoResult();
        }
    }

    private void requestSignIn() {
        Logger.debug("Request Play Games sign in");
        playGamesClient.signIn()
                .addOnCompleteListener(task -> {
                    // The failure branch also covers a successful task whose result is not authenticated;
                    // errorMessage handles a null exception.
                    if (task.isSuccessful() && task.getResult().isAuthenticated()) {
                        requestServerAuthToken();
                    } else {
                        Logger.logException(task.getException());
                        reportError("Failed to sign in Play Games, reason: " + errorMessage(task.getException()));
                    }
                });
    }

    private void requestServerAuthToken() {
        String clientId = AccountUtils.getPlayGamesClientId(client.getContext());
        // A null or empty client id is reported as an error before any token is requested.
        if (TextUtils.isEmpty(clientId)) {
            Logger.error("Invalid Google Play Games Client ID");
            reportError("Failed to get Play Games OAuth token, reason: invalid Google Play Games Client ID");
            return;
        }
        Logger.debug("Request Play Games OAuth token");
        // The successful result is the auth code string that exchangeTokenWithServer sends to the
        // backend.
        playGamesClient.requestServerSideAccess(clientId, false)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        final String token = task.getResult();
                        Logger.debug("Got google play games token");
                        exchangeTokenWithServer(token);
                    } else {
                        Logger.logException(task.getException());
                        reportError("Failed to get Play Games OAuth token, reason: " + errorMessage(task.getException()));
                    }
                });
    }

    private void exchangeTokenWithServer(final String token) {
        // The pending request is read once, before the background task, and supplies the
        // application id, key and redirect URI for the exchange.
        final SdkResult.Callback sdk = client.getPendingRequest();
        Task.callInBackground(() -> LoginTokenService.loginWithGoogleAuthCode(token, sdk.getApplicationId(), Session.getApplicationKey(sdk), sdk.getRedirectUri()))
                .continueWith(task -> {
                    // A faulted task maps to GOP_ERROR_SERVER and a cancelled one to
                    // UNKNOWN_ERROR; otherwise the service result is passed through, null
                    // included.
                    if (task.isFaulted()) {
                        finishWith(SdkResult.Result.fromErrorCode(ErrorCode2.GOP_ERROR_SERVER.getCode()));
                    } else if (task.isCancelled()) {
                        finishWith(SdkResult.Result.fromErrorCode(ErrorCode2.UNKNOWN_ERROR.getCode()));
                    } else {
                        finishWith((SdkResult.Result) task.getResult());
                    }
                    return null;
                });
    }
}
