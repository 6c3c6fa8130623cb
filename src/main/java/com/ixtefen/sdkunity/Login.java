/*
 * Exposes login, Play Games session storage and guest-data operations to Unity, and most
 * operations answer by sending a named message through UnityMessage rather than by returning a
 * value. login and readSessionFromPGS both pass this object to the SDK as the session callback, so
 * their replies arrive through onSessionProcessed. onSessionProcessed picks its message name from
 * the shared field onSessionProcessedCallback, which each of the two sets just before starting its
 * SDK call. The guest migrate, backup, reset and autosave calls only start a flow. The matching
 * static result methods turn a returned Intent into a SAFResult, using code 3 whenever the
 * expected extra is absent or reading it throws.
 */
package com.ixtefen.sdkunity;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.zalsabex.sdk.ClientIdStore;
import com.zalsabex.sdk.LoginMode;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.SessionState;
import com.zalsabex.sdk.PlatformSdk;
import com.zalsabex.sdk.account.MigrateGuestActivity;
import com.zalsabex.sdk.account.MigrateGuestLauncher;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.zalsabex.sdk.networking.ResultCode;
import com.google.android.gms.games.PlayGames;

import plugin.PayResult;

import java.util.List;

/**
 * Bridges Zalsabex login to Unity. Every outcome goes back as a named Unity message.
 * onSessionProcessed sends to whichever callback name was set most recently.
 */
public class Login implements Session.SessionCallback {
    /**
     * Holds "OnLogin" after login and the read-session name after readSessionFromPGS reaches
     * recallSession. Whichever call set it last decides the name for every later
     * onSessionProcessed reply, even a reply to the other call.
     */
    private String onSessionProcessedCallback;
    private final String UnityOnLogin = "OnLogin";
    /**
     * Public so other classes can refer to these Unity message names; each is the first argument
     * of sendToUnity in the method of matching purpose.
     */
    public static final String UnityCallback_OnRecvAuthStatusInPGS = "OnRecvAuthStatusInPGS";
    public static final String UnityCallback_OnSignedInPGS = "OnSignedInPGS";
    public static final String UnityCallback_ReadSessionFromkPGS = "OnReadSessionFromPGS";
    public static final String UnityCallback_WriteSessionToPGS = "OnWriteSessionToPGS";
    public static final String UnityCallback_GetCurrentPGSPlayerId = "OnGetCurrentPGSPlayerId";
    public static final String UnityCallback_RequestAuthCodePGS = "OnRequestAuthCodePGS";

    /**
     * Source of the game activity and the appId and appKey used to build sessions.
     */
    SdkUnity sdkUnity;

    public Login(SdkUnity sdkUnity) {
        this.sdkUnity = sdkUnity;
    }

    /**
     * With keepSession true no new session is built, so startLogin works with whatever session the
     * facade already holds. Otherwise a fresh session is built from appId, appKey and the provider
     * for loginType, and it is made active first.
     */
    public void login(int loginType, boolean keepSession) {
        onSessionProcessedCallback = UnityOnLogin;

        if (!keepSession) {
            Session.Builder sessionBuilder = new Session.Builder(sdkUnity.getGameActivity())
                    .setAppId(sdkUnity.appId).setAppKey(sdkUnity.appKey)
                    .setLoginMode(LoginMode.LEGACY_ENABLED);

            sessionBuilder.setUserType(Utility.getProvider(loginType));

            // Only these login types carry an explicit platform id
            switch (loginType) {

                case 3:
                {
                    sessionBuilder.setPlatform(56227);
                    break;
                }

                case 5:
                {
                    sessionBuilder.setPlatform(56228);
                    break;
                }

                case 8:
                {
                    sessionBuilder.setPlatform(56230);
                    break;
                }

                case 11:
                {
                    sessionBuilder.setPlatform(56232);
                    break;
                }
            }

            final Session session = sessionBuilder.build();
            // Made active before startLogin runs below, so the new session is in place when login
            // starts.
            SdkFacade.setActiveSession(session);
        }

        SdkFacade.startLogin(sdkUnity.getGameActivity(), this);
    }

    /**
     * Only null or zero length counts as empty; a string of spaces is treated as present.
     */
    private static boolean stringIsNullOrEmpty(String str) {
        return str == null || str.length() <= 0;
    }

    /**
     * True when either cached id is missing. This is the exact negation of needGuestBackup, so for
     * the same cached values exactly one of the two returns true.
     */
    public boolean needGuestMigration() {
        return stringIsNullOrEmpty(SdkFacade.getCachedSessionId()) || stringIsNullOrEmpty(SdkFacade.getCachedUserId());
    }

    /**
     * Unity receives the result code as a decimal string when the plugin succeeds, an empty string
     * when it fails, or the exception message (possibly null) if the call throws before returning.
     */
    public void writeSessionToPGS() {
        try {
            PlatformSdk.writeSessionToPgs(sdkUnity.getGameActivity(), new PlatformSdk.ResultCallback<PayResult<SaveTokenResponse>>() {
                @Override
                public void onPluginResult(PayResult<SaveTokenResponse> payResult) {
                    if (payResult.isSuccess()) {
                        SaveTokenResponse saveTokenResponse = payResult.getData();
                        // Successful result without a body is reported with the code of ERR_PARSE
                        // instead of failing on null.
                        ResultCode resultCode = saveTokenResponse != null ? saveTokenResponse.getResult() : ResultCode.ERR_PARSE;
                        UnityMessage.getInstance().sendToUnity(UnityCallback_WriteSessionToPGS, resultCode.getCode() + "");
                    } else {
                        UnityMessage.getInstance().sendToUnity(UnityCallback_WriteSessionToPGS, "");
                    }
                }
            });
        } catch (Throwable e) {
            UnityMessage.getInstance().sendToUnity(UnityCallback_WriteSessionToPGS, e.getMessage());
        }
    }

    /**
     * On success only the first token is used, and the answer then comes through
     * onSessionProcessed rather than from this method. Missing data, an empty token list or a null
     * first token all give "success without data"; a failed plugin result gives "failure".
     */
    public void readSessionFromPGS() {
        try {
            PlatformSdk.readSessionFromPgs(sdkUnity.getGameActivity(), new PlatformSdk.ResultCallback<PayResult<RecallTokenResponse>>() {
                @Override
                public void onPluginResult(PayResult<RecallTokenResponse> payResult) {
                    String message = "";
                    if (payResult.isSuccess()) {
                        RecallTokenResponse recallTokenResponse = payResult.getData();
                        if (recallTokenResponse != null) {
                            List<RecallToken> tokens = recallTokenResponse.getTokens();
                            if (tokens != null && tokens.size() > 0) {
                                RecallToken recallToken = tokens.get(0);
                                if (recallToken != null) {
                                    // A login platform of 0 is taken as unset and replaced by the
                                    // primary platform, so a token with login 0 and primary 7 is
                                    // recalled with 7.
                                    if (recallToken.getLoginPlatform() == 0) {
                                        recallToken.setLoginPlatform(recallToken.getPrimaryPlatform());
                                    }

                                    // Set before recallSession so the resulting onSessionProcessed
                                    // replies go to the read-session name instead of "OnLogin".
                                    onSessionProcessedCallback = UnityCallback_ReadSessionFromkPGS;
                                    try {
                                        PlatformSdk.recallSession(sdkUnity.getGameActivity(), recallToken, Login.this);
                                    } catch (Throwable e) {
                                        UnityMessage.getInstance().sendToUnity(UnityCallback_ReadSessionFromkPGS, e.getMessage());
                                    }
                                    // Leaves before the fallback message at the end, so a recalled
                                    // token never also produces "success without data".
                                    return;
                                }
                            }
                        }

                        message = "success without data";
                    } else {
                        message = "failure";
                    }
                    UnityMessage.getInstance().sendToUnity(UnityCallback_ReadSessionFromkPGS, message);
                }
            });
        } catch (Throwable e) {
            UnityMessage.getInstance().sendToUnity(UnityCallback_ReadSessionFromkPGS, e.getMessage());
        }
    }

    public void signInPGS() {
        try {
            // Success sends the Boolean data itself, or the text "null" when the result carries no
            // value; failure sends an empty string.
            PlatformSdk.signInPgs(sdkUnity.getGameActivity(), new PlatformSdk.ResultCallback<PayResult<Boolean>>() {
                @Override
                public void onPluginResult(PayResult<Boolean> payResult) {
                    if (payResult.isSuccess()) {
                        Boolean pgsStillLogged = payResult.getData();
                        UnityMessage.getInstance().sendToUnity(UnityCallback_OnSignedInPGS, pgsStillLogged != null ? pgsStillLogged : "null");
                    } else {
                        UnityMessage.getInstance().sendToUnity(UnityCallback_OnSignedInPGS, "");
                    }
                }
            });
        } catch (Throwable e) {
            UnityMessage.getInstance().sendToUnity(UnityCallback_OnSignedInPGS, e.getMessage());
        }
    }

    public void getAuthStatusInPGS() {
        try {
            // Answers with the same three shapes as signInPGS, but under the auth-status message
            // name.
            PlatformSdk.checkAuthStatusInPgs(sdkUnity.getGameActivity(), new PlatformSdk.ResultCallback<PayResult<Boolean>>() {
                @Override
                public void onPluginResult(PayResult<Boolean> payResult) {
                    if (payResult.isSuccess()) {
                        Boolean pgsStillLogged = payResult.getData();
                        UnityMessage.getInstance().sendToUnity(UnityCallback_OnRecvAuthStatusInPGS, pgsStillLogged != null ? pgsStillLogged : "null");
                    } else {
                        UnityMessage.getInstance().sendToUnity(UnityCallback_OnRecvAuthStatusInPGS, "");
                    }
                }
            });
        } catch (Throwable e) {
            UnityMessage.getInstance().sendToUnity(UnityCallback_OnRecvAuthStatusInPGS, e.getMessage());
        }
    }

    public void getCurrentPGSPlayerId() {
        // Sends the signed-in player's id, or an empty string when no player is signed in.
        PlayGames.getPlayersClient(sdkUnity.getGameActivity()).getCurrentPlayerId().addOnCompleteListener(task ->
                UnityMessage.getInstance().sendToUnity(UnityCallback_GetCurrentPGSPlayerId, task.isSuccessful() ? task.getResult() : ""));
    }

    public void requestAuthCodePGS(String serverClientId, boolean forceRefreshToken) {
        // Sends the server auth code for the client id, or an empty string on failure.
        PlayGames.getGamesSignInClient(sdkUnity.getGameActivity()).requestServerSideAccess(serverClientId, forceRefreshToken).addOnCompleteListener(task ->
                UnityMessage.getInstance().sendToUnity(UnityCallback_RequestAuthCodePGS, task.isSuccessful() ? task.getResult() : ""));
    }

    /**
     * Returns the platform of the restored active session, or 0 when nothing could be restored;
     * nothing is sent to Unity and the callback field is untouched.
     */
    public int getLoginRecord() {
        if (SdkFacade.tryRestoreSession(sdkUnity.getGameActivity())) {
            return Session.getActiveSession().getPlatform();
        }
        return 0;
    }

    public void logout() {
        // Logout is posted to the UI thread, so this method returns before the SDK logout has run.
        sdkUnity.getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkFacade.logout(sdkUnity.getGameActivity());

            }
        });
    }

    public void setGoogleClientID(String clientId) {
        // Only stores the id; no Unity message is sent.
        ClientIdStore.setClientId(clientId);
    }

    @Override
    public void onSessionProcessed(Session session, Exception exception) {
        // OPENING is skipped, so Unity is not told about that state. Every other state, including
        // closed ones and calls that carry an exception, is turned into a LoginResp and sent.
        if (session.getState() != SessionState.OPENING) {
            LoginResp loginResp = LoginResp.OnSessionProcessed(session, exception);
            UnityMessage.getInstance().sendToUnity(onSessionProcessedCallback, loginResp);
        }
    }

    public boolean supportGuestMigration() {
        // Requires API level 30 or higher and at least one activity that can handle the
        // open-document-tree intent; any exception while querying yields false.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                List<ResolveInfo> list = sdkUnity.getGameActivity().getPackageManager().queryIntentActivities(MigrateGuestActivity.createOpenDocumentTreeIntent(), 0);
                return list != null && list.size() > 0;
            } catch (Throwable e) {
            }
        }
        return false;
    }

    public void migrateGuest() {
        // Only starts the migration flow; this method itself sends nothing to Unity.
        MigrateGuestLauncher.launchMigrate1001(sdkUnity.getGameActivity());
    }

    /**
     * Static, so it needs no Login instance. An Intent that is non-null but lacks the
     * permission-result extra still counts as "migrate returned null" with code 3. The message
     * comes from the exception extra and may be null even when a code is present.
     */
    public static void onMigrateGuestResult(int requestCode, Intent data) {
        SAFResult result = new SAFResult();
        result.result = 3;

        String msg = null;
        try {
            if (data != null && data.hasExtra("KEY_SAF_PERMISSION_RET")) {
                result.result = data.getIntExtra("KEY_SAF_PERMISSION_RET", 3);
                msg = data.getStringExtra("KEY_SAF_EXCEPTION");
            } else {
                result.result = 3;
                msg = "migrate returned null";
            }
        } catch (Throwable e) {
            // Any throw while reading extras resets the code to 3 and prefixes the throwable's
            // message.
            result.result = 3;
            msg = "migrate exception: " + e.getMessage();
        }

        result.msg = msg;
        UnityMessage.getInstance().sendToUnity("OnMigrateGuestResult", result);
    }

    public boolean needGuestBackup() {
        // True only when both cached session id and cached user id are non-empty.
        return !stringIsNullOrEmpty(SdkFacade.getCachedSessionId()) && !stringIsNullOrEmpty(SdkFacade.getCachedUserId());
    }

    public boolean supportGuestBackup() {
        // Checks only the API level; unlike supportGuestMigration, it makes no intent query.
        if (Build.VERSION.SDK_INT >= 30) {
            return true;
        }
        return false;
    }

    public void backupGuest() {
        // Starts the backup flow without sending anything to Unity.
        MigrateGuestLauncher.launchMigrate2001(sdkUnity.getGameActivity());
    }

    /**
     * Reads the permission-result code and exception text like onMigrateGuestResult, but uses
     * "backup" in its fallback messages and replies with OnBackupGuestResult.
     */
    public static void onBackupGuestResult(int requestCode, Intent data) {
        SAFResult result = new SAFResult();
        result.result = 3;

        String msg = null;
        try {
            if (data != null && data.hasExtra("KEY_SAF_PERMISSION_RET")) {
                result.result = data.getIntExtra("KEY_SAF_PERMISSION_RET", 3);
                msg = data.getStringExtra("KEY_SAF_EXCEPTION");
            } else {
                result.result = 3;
                msg = "backup returned null";
            }
        } catch (Throwable e) {
            result.result = 3;
            msg = "backup exception: " + e.getMessage();
        }

        result.msg = msg;
        UnityMessage.getInstance().sendToUnity("OnBackupGuestResult", result);
    }

    public void resetGuest() {
        // Starts the reset flow without sending anything to Unity.
        MigrateGuestLauncher.launchMigrate4001(sdkUnity.getGameActivity());
    }

    /**
     * Reports under OnResetGuestResult; code 3 with a "reset" message when the extra is absent or
     * reading throws.
     */
    public static void onResetGuestResult(int requestCode, Intent data) {
        SAFResult result = new SAFResult();
        result.result = 3;

        String msg = null;
        try {
            if (data != null && data.hasExtra("KEY_SAF_PERMISSION_RET")) {
                result.result = data.getIntExtra("KEY_SAF_PERMISSION_RET", 3);
                msg = data.getStringExtra("KEY_SAF_EXCEPTION");
            } else {
                result.result = 3;
                msg = "reset returned null";
            }
        } catch (Throwable e) {
            result.result = 3;
            msg = "reset exception: " + e.getMessage();
        }

        result.msg = msg;
        UnityMessage.getInstance().sendToUnity("OnResetGuestResult", result);
    }

    public void autosaveGuest() {
        // Starts the autosave flow without sending anything to Unity.
        MigrateGuestLauncher.launchMigrate3001(sdkUnity.getGameActivity());
    }

    /**
     * Reports under OnAutosaveGuestResult; code 3 with an "autosave" message when the extra is
     * absent or reading throws.
     */
    public static void onAutosaveGuestResult(int requestCode, Intent data) {

        SAFResult result = new SAFResult();
        result.result = 3;

        String msg = null;
        try {
            if (data != null && data.hasExtra("KEY_SAF_PERMISSION_RET")) {
                result.result = data.getIntExtra("KEY_SAF_PERMISSION_RET", 3);
                msg = data.getStringExtra("KEY_SAF_EXCEPTION");
            } else {
                result.result = 3;
                msg = "autosave returned null";
            }
        } catch (Throwable e) {
            result.result = 3;
            msg = "autosave exception: " + e.getMessage();
        }

        result.msg = msg;
        UnityMessage.getInstance().sendToUnity("OnAutosaveGuestResult", result);
    }

    /**
     * Payload sent with each guest-operation reply: result is the returned code or 3, and msg is
     * the detail text or null.
     */
    private static class SAFResult {
        public int result;
        public String msg;
    }
}
