/*
 * Signs the player in to Google Play Games, gets a server auth code for the configured client ID,
 * and trades that code with the SDK backend for a result that is handed back to the AuthContext.
 * startAuth initializes the Play Games library and creates gamesClient, which every later step
 * uses, so it must run before any other method here. The rest runs asynchronously:
 * checkAuthenticated, then an interactive signIn only when the player is not already signed in,
 * then requestServerAuthCode, then a background exchange through AuthApi. Each failure after
 * startAuth returns true ends in failWithMessage or in a fixed error code passed to
 * finishWithResult.
 */
package com.zalsabex.sdk;

import android.content.Intent;
import android.text.TextUtils;

import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;
import com.zalsabex.sdk.networking.service.AuthApi;
import com.ixtefen.pay.android.ErrorCode2;

import playgames.SignInResult;
import bolts.Task;

public class PlayGamesAuthHandler extends AuthHandler {

    /**
     * Set on every startAuth call, before the argument checks, and read by signInPlayGames and
     * requestPlayGamesToken; it is null until startAuth has run.
     */
    private playgames.PlayGamesSignInClient gamesClient;

    protected PlayGamesAuthHandler(AuthContext context) {
        super(context);
    }

    /**
     * Returns false without starting the flow when requestContext is null or the Play Games app id
     * check fails; true only means the asynchronous chain has started, and the outcome arrives
     * later through the context. A failed check task and a successful one that reports the player
     * as not signed in both lead to the interactive sign-in.
     */
    @Override
    boolean startAuth(AuthContext.AuthRequestContext requestContext) {
        playgames.PlayGamesInitializer.initialize(context.getApplicationContext());
        gamesClient = playgames.PlayGamesClients.getSignInClient(context.getActivity());
        Logger.debug("start Google Play Games Auth");

        if (requestContext == null) {
            return false;
        }

        if (!AccountUtils.isPlayGamesAppIdValid(context.getApplicationContext())) {
            Logger.debug("Invalid Google Play Games app id");
            return false;
        }

        final PlayGamesAuthHandler handler = this;
        gamesClient.checkAuthenticated().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || !((SignInResult) task.getResult()).isSignedIn()) {
                handler.signInPlayGames();
            } else {
                handler.requestPlayGamesToken();
            }
        });

        return true;
    }

    /**
     * Reads the client ID from the app configuration and asks Play Games for a server auth code,
     * passing false as the second argument; a null or empty ID fails at once with a message,
     * without calling Play Games.
     */
    private void requestPlayGamesToken() {
        String clientId = AccountUtils.getPlayGamesClientId(context.getApplicationContext());
        if (TextUtils.isEmpty(clientId)) {
            Logger.error("Invalid Google Play Games Client ID");
            failWithMessage("Failed to get Play Games OAuth token, reason: invalid Google Play Games Client ID");
            return;
        }

        Logger.debug("Request Play Games OAuth token");
        final PlayGamesAuthHandler handler = this;
        gamesClient.requestServerAuthCode(clientId, false).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();
                Logger.debug("Got google play games token");
                handler.exchangeTokenWithServer(token);
            } else {
                Logger.exception(task.getException());
                handler.failWithMessage("Failed to get Play Games OAuth token, reason: " +
                        handler.getErrorMessage(task.getException()));
            }
        });
    }

    /**
     * Runs the backend exchange on a Bolts background thread, using the request context stored in
     * the AuthContext rather than the one passed to startAuth. A faulted task maps to
     * GOP_ERROR_SERVER and a cancelled one to UNKNOWN_ERROR; otherwise the API's own result is
     * passed on, and a null result there cancels the context.
     */
    private void exchangeTokenWithServer(String oauthToken) {
        final AuthContext.AuthRequestContext ctx = context.getRequestContext();
        final PlayGamesAuthHandler authHandler = this;
        Task.callInBackground(() -> AuthApi.exchangePgsToken(oauthToken, ctx.getAppId(), SdkSession.getAppKey(ctx), ctx.getPlatform()))
                .continueWith(task -> {
                    if (task.isFaulted()) {
                        authHandler.finishWithResult(AuthContext.ResultCallback.fromCode(ErrorCode2.GOP_ERROR_SERVER.getCode()));
                    } else if (task.isCancelled()) {
                        authHandler.finishWithResult(AuthContext.ResultCallback.fromCode(ErrorCode2.UNKNOWN_ERROR.getCode()));
                    } else {
                        authHandler.finishWithResult((AuthContext.ResultCallback)task.getResult());
                    }
                    return null;
                });
    }

    /**
     * Called only when the silent check did not report a signed-in player. A sign-in that
     * completes but still reports the player as not signed in counts as a failure, and in that
     * case task.getException() may be null.
     */
    private void signInPlayGames() {
        Logger.debug("Request Play Games sign in");
        final PlayGamesAuthHandler handler = this;
        gamesClient.signIn().addOnCompleteListener(task -> {
            if (task.isSuccessful() && ((SignInResult) task.getResult()).isSignedIn()) {
                handler.requestPlayGamesToken();
            } else {
                Logger.exception(task.getException());
                handler.failWithMessage("Failed to sign in Play Games, reason: " + handler.getErrorMessage(task.getException()));
            }
        });
    }

    /**
     * Falls back to Unknown when a task failed without an exception, so a message reads, for
     * example, "Failed to sign in Play Games, reason: Unknown".
     */
    private String getErrorMessage(Exception exception) {
        if(exception != null) {
            return exception.getMessage();
        }
        return "Unknown";
    }

    /**
     * Wraps a text message as a result with error name "error" and the ERROR code.
     */
    private void failWithMessage(String message) {
        AuthContext.ResultCallback result = AuthContext.ResultCallback.fromError("error", message, ErrorCode2.ERROR.getCode());
        finishWithResult(result);
    }

    /**
     * A null result is treated as a cancellation rather than being delivered.
     */
    private void finishWithResult(AuthContext.ResultCallback result) {
        if (result != null) {
            context.deliverResult(result);
        } else {
            context.cancel();
        }
    }

    /**
     * Claims every activity result, whatever the request code; this handler's flow completes
     * through task listeners, not through onActivityResult data.
     */
    @Override
    boolean handleActivityResult(int requestCode, int result, Intent data, AuthContext.AuthRequestContext context) {
        return true;
    }
}
