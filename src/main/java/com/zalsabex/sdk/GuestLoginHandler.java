/*
 * Obtains a guest login token from a stored or newly registered guest uid and secret. On the
 * registration path startAuth waits on an asynchronous callback; every path then calls
 * requestExchange, whose JSON reply parseLoginResponse turns into a LoginResult for the shared
 * LoginContext. A reply classed as a generic guest login error also wipes the stored guest on a
 * background executor. startAuth returns true on every branch because results arrive later through
 * context.deliverResult.
 */
package com.zalsabex.sdk;

import android.text.TextUtils;

import com.zalsabex.sdk.LoginContext.LoginParams;
import com.zalsabex.sdk.LoginContext.LoginResult;
import com.zalsabex.sdk.networking.model.RegisterGuestResponse;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixtefen.pay.android.ErrorCode2;

import com.zalsabex.sdk.cache.AccountCredentialCache;
import com.zalsabex.sdk.networking.NetworkRequest;
import com.zalsabex.sdk.networking.service.LoginTokenService;
import oauth.AuthParams;
import token.AccessToken2;
import token.AccountCredentials;
import bolts.Task;
import com.zalsabex.sdk.networking.ErrorCodeMapper;
import storage.GuestCache;
import com.zalsabex.sdk.helper.Logger;
import util.DeviceIdProvider;

/**
 * Logs in as a guest. It tries the uid and secret held in AccountCredentialCache first, then the ones
 * stored in GuestCache, and registers a new guest only when neither has a uid. Every path ends by
 * exchanging the uid and secret for a token.
 */
public class GuestLoginHandler extends AuthHandler {

    public GuestLoginHandler(LoginContext context) {
        super(context);
    }

    @Override
    boolean startAuth(LoginParams params) {
        // Both values must be non-empty for this shortcut; a uid with an empty session id falls
        // through to GuestCache.
        String id = AccountCredentialCache.getInstance().getUserId();
        String secret = AccountCredentialCache.getInstance().getSessionId();
        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(secret)) {
            requestExchange(id, secret);
            return true;
        }
        // Only the uid decides whether to register; the guest secret is read later and its
        // emptiness is not checked.
        GuestCache guestCache = GuestCache.getInstance(SdkFacade.getAppContext());
        id = guestCache.getGuestUid();
        if (TextUtils.isEmpty(id)) {
            // no stored guest account yet: register a new one
            final AccountCredentials req = new AccountCredentials();
            // The device id becomes the guest secret. The same req.password is saved and later
            // exchanged, so both must stay the same value.
            req.password = DeviceIdProvider.getDeviceId();
            // Registration sends only the password field. The callback parses the body as
            // RegisterGuestResponse, and an empty error string counts as success.
            LoginTokenService.loginWithAccountPassword(req, new NetworkRequest.StringCallback() {

                @Override
                public void onResult(String data) {
                    RegisterGuestResponse res = NetworkRequest.gson.fromJson(data,
                            RegisterGuestResponse.class);
                    if (TextUtils.isEmpty(res.getError())) {
                        String uid = res.getUid();
                        // Both caches get the new uid and secret before the exchange, so a later
                        // startAuth takes the AccountCredentialCache shortcut. A failure writing
                        // GuestCache is logged and does not stop the login.
                        AccountCredentialCache.getInstance().save(uid, req.password);
                        try {
                            GuestCache.getInstance(SdkFacade.getAppContext()).saveGuest(uid, req.password);
                        } catch (Exception e) {
                            Logger.exception(e);
                        }
                        GuestLoginHandler.runExchange(GuestLoginHandler.this, uid, req.password);
                        return;
                    }
                    // A non-empty error string is mapped to an error code and delivered as a
                    // failure, and no exchange is attempted.
                    LoginResult result = LoginResult.failure(ErrorCodeMapper.fromErrorString(res.getError()).getCode());
                    context.deliverResult(result);
                }
            });
        } else {
            // The stored guest is copied into AccountCredentialCache and rewritten to GuestCache,
            // so the next call takes the first branch.
            secret = GuestCache.getInstance(SdkFacade.getAppContext()).getGuestSecret();
            AccountCredentialCache.getInstance().save(id, secret);
            try {
                GuestCache.getInstance(SdkFacade.getAppContext()).saveGuest(id, secret);
            } catch (Exception e2) {
                Logger.exception(e2);
            }
            requestExchange(id, secret);
        }
        return true;
    }

    /**
     * Lets the anonymous registration callback start the exchange on the enclosing handler; it
     * only forwards.
     */
    static void runExchange(GuestLoginHandler handler, String id, String secret) {
        handler.requestExchange(id, secret);
    }

    private void requestExchange(String id, String secret) {
        // Asks for a token with the AuthParams.TOKEN grant and the client id from the context's
        // params; the JSON reply, possibly null, goes to handleLoginResponse.
        LoginTokenService.loginWithUidPassword(id, secret, AuthParams.TOKEN,
                context.getParams().getClientId(), result -> handleLoginResponse(result));
    }

    private LoginResult parseLoginResponse(JSONObject resp) {
        // UNKNOWN_ERROR stays the code if a JSONException is thrown before a branch sets one.
        int errCode = ErrorCode2.UNKNOWN_ERROR.getCode();
        LoginResult result = null;
        try {
            if (resp == null) {
                errCode = ErrorCode2.NETWORK_EXCEPTION.getCode();
            } else if (resp.has("open_id")) {
                // A reply holding open_id is taken as success even if it also carries an error
                // field.
                result = LoginResult.success(AccessToken2.parse(4, resp));
            } else {
                // For example {"error":"error_user_ban"} gives ERROR_USER_BANNED, an unlisted
                // error string gives ERROR_GUEST_LOGIN, and a reply with neither open_id nor error
                // gives ACCESS_TOKEN_EXCHANGE_FAILED.
                if (resp.has("error")) {
                    String errorString = resp.getString("error");
                    switch (errorString) {
                        case "invalid_grant":
                            errCode = ErrorCode2.ACCESS_TOKEN_INVALID_GRANT.getCode();
                            break;
                        case "error_account_swapped":
                            errCode = ErrorCode2.ACCOUNT_SECURITY_ALREADY_SWAPPED.getCode();
                            break;
                        case "error_user_ban":
                            errCode = ErrorCode2.ERROR_USER_BANNED.getCode();
                            break;
                        case "ssl_failure":
                            errCode = ErrorCode2.NETWORK_CONNECTION_EXCEPTION.getCode();
                            break;
                        default:
                            errCode = ErrorCode2.ERROR_GUEST_LOGIN.getCode();
                            break;
                    }
                } else {
                    errCode = ErrorCode2.ACCESS_TOKEN_EXCHANGE_FAILED.getCode();
                }
            }
        } catch (JSONException e) {
            Logger.exception(e);
        }
        return result == null ? LoginResult.failure(errCode) : result;
    }

    private void handleLoginResponse(JSONObject response) {
        LoginResult result = parseLoginResponse(response);
        // Only the catch-all ERROR_GUEST_LOGIN code clears the stored guest; the clearing runs off
        // the calling thread and may finish after the result is delivered.
        if (result.errorCode == ErrorCode2.ERROR_GUEST_LOGIN.getCode()) {
            Task.BACKGROUND_EXECUTOR.execute(() -> GuestLoginHandler.clearGuestSession());
        }
        context.deliverResult(result);
    }

    private static void clearGuestSession() {
        GuestCache.getInstance(SdkFacade.getAppContext()).clear();
        AccountCredentialCache.getInstance().resolveCredential();
    }

}
