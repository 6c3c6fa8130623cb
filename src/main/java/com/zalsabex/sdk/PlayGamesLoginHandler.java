/*
 * Logs in through Google Play Games and trades the resulting server auth code for a login result.
 * startAuth checks whether the player is already authenticated. If not, an interactive sign-in
 * follows, and either route leads to requestServerSideAccess for the code. The code is sent to the
 * server on a bolts background task. Every outcome ends in finishLogin, which hands a result to
 * the LoginContext or signals an empty one.
 */
package com.zalsabex.sdk;

import android.content.Intent;
import android.text.TextUtils;

import com.zalsabex.sdk.LoginContext.LoginParams;
import com.zalsabex.sdk.LoginContext.LoginResult;
import com.google.android.gms.tasks.Task;

import com.ixtefen.pay.android.ErrorCode2;

import com.zalsabex.sdk.networking.service.LoginTokenService;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.zalsabex.sdk.helper.AccountUtils;
import com.zalsabex.sdk.helper.Logger;

public class PlayGamesLoginHandler extends AuthHandler {

    /**
     * Set on each startAuth call and used by the later sign-in and token requests; it is null
     * before startAuth runs.
     */
    private GamesSignInClient playGamesClient;

    protected PlayGamesLoginHandler(LoginContext context) {
        super(context);
    }

    @Override
    boolean startAuth(LoginParams params) {
        // The SDK and client are set up before the params and app id checks, so they exist even
        // when startAuth returns false.
        PlayGamesSdk.initialize(context.getContext());
        playGamesClient = PlayGames.getGamesSignInClient(context.getActivity());
        Logger.debug("start Google Play Games Auth");

        if (params == null) {
            return false;
        }
        if (!AccountUtils.isPlayGamesAppIdValid(context.getContext())) {
            Logger.debug("Invalid Google Play Games app id");
            return false;
        }
        playGamesClient.isAuthenticated().addOnCompleteListener(task -> onAuthorizeComplete(task));
        return true;
    }

    @Override
    boolean handleActivityResult(int requestCode, int resultCode, Intent intent, LoginParams params) {
        // Every activity result is claimed without being read; Play Games outcomes arrive through
        // the task listeners instead.
        return true;
    }

    private void onAuthorizeComplete(Task<AuthenticationResult> task) {
        // getResult is only read after isSuccessful, so a failed check falls through to
        // interactive sign-in rather than failing the login.
        if (task.isSuccessful() && task.getResult().isAuthenticated()) {
            requestPlayGamesToken();
        } else {
            requestPlayGamesSignIn();
        }
    }

    private void onSignInComplete(Task<AuthenticationResult> task) {
        boolean success = task.isSuccessful() && task.getResult().isAuthenticated();

        if (success) {
            requestPlayGamesToken();
        } else {
            // A failed or unauthenticated sign-in ends the login with the exception message, or
            // "Unknown" when there is no exception.
            Logger.exception(task.getException());
            failLogin("Failed to sign in Play Games, reason: " + describeError(task.getException()));
        }
    }

    private void onTokenReceived(Task<String> task) {
        if (task.isSuccessful()) {
            String token = task.getResult();
            Logger.debug("Got google play games token");
            exchangeOAuthToken(token);
        } else {
            Logger.exception(task.getException());
            failLogin("Failed to get Play Games OAuth token, reason: " + describeError(task.getException()));
        }
    }

    private void requestPlayGamesToken() {
        final String serverClientId = AccountUtils.getPlayGamesClientId(context.getContext());
        // An empty server client id fails the login before any Play Games token request is made.
        if (TextUtils.isEmpty(serverClientId)) {
            Logger.error("Invalid Google Play Games Client ID");
            failLogin("Failed to get Play Games OAuth token, reason: invalid Google Play Games Client ID");
            return;
        }

        Logger.debug("Request Play Games OAuth token");
        // Passing false asks Play Games not to force a new refresh token.
        playGamesClient.requestServerSideAccess(serverClientId, false).addOnCompleteListener(task -> onTokenReceived(task));
    }

    private String describeError(Exception ex) {
        return ex != null ? ex.getMessage() : "Unknown";
    }

    private void requestPlayGamesSignIn() {
        Logger.debug("Request Play Games sign in");
        playGamesClient.signIn().addOnCompleteListener(task -> onSignInComplete(task));
    }

    private void exchangeOAuthToken(String str) {
        final LoginParams params = context.getParams();
        // The server call runs on a bolts background thread; continueWith is given no executor, so
        // onExchangeComplete runs on bolts' default continuation executor.
        bolts.Task.callInBackground(() -> PlayGamesLoginHandler.fetchGoogleLogin(str, params))
                .continueWith(task -> onExchangeComplete(task));
    }

    private static LoginResult fetchGoogleLogin(String token, LoginParams params) throws Exception {
        return LoginTokenService.loginWithGoogleAuthCode(token, params.getClientId(), Session.buildClientInfo(params), params.getLoginOptions());
    }

    private Void onExchangeComplete(bolts.Task<LoginResult> result) throws Exception {
        LoginResult lResult = null;
        // An exception thrown in fetchGoogleLogin becomes NETWORK_EXCEPTION and cancellation
        // becomes UNKNOWN_ERROR. A null result reaches onEmptyResult through finishLogin.
        if (result.isFaulted()) {
            lResult = LoginResult.failure(ErrorCode2.NETWORK_EXCEPTION.getCode());
        } else if (result.isCancelled()) {
            lResult = LoginResult.failure(ErrorCode2.UNKNOWN_ERROR.getCode());
        } else {
            lResult = result.getResult();
        }
        finishLogin(lResult);
        return null;
    }

    private void failLogin(String message) {
        // Every local failure uses the generic ERROR code, with the reason carried in the message.
        LoginResult result = LoginResult.failureWithMessage("error", message, ErrorCode2.ERROR.getCode());
        finishLogin(result);
    }

    private void finishLogin(LoginResult result) {
        if (result != null) {
            context.deliverResult(result);
        } else {
            context.onEmptyResult();
        }
    }

}
