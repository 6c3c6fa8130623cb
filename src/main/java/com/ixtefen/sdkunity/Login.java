package com.ixtefen.sdkunity;

import android.content.Intent;
import android.os.Build;

import com.zalsabex.sdk.ClientIdStore;
import com.zalsabex.sdk.LoginMode;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.SessionState;

/**
 * Bridges Zalsabex login to Unity. Every outcome goes back as a named Unity message.
 * onSessionProcessed sends to whichever callback name was set most recently.
 */
public class Login implements Session.SessionCallback {
    private String onSessionProcessedCallback;
    private final String UnityOnLogin = "OnLogin";
    public static final String UnityCallback_OnRecvAuthStatusInPGS = "OnRecvAuthStatusInPGS";
    public static final String UnityCallback_OnSignedInPGS = "OnSignedInPGS";
    public static final String UnityCallback_ReadSessionFromkPGS = "OnReadSessionFromPGS";
    public static final String UnityCallback_WriteSessionToPGS = "OnWriteSessionToPGS";

    SdkUnity sdkUnity;

    public Login(SdkUnity sdkUnity) {
        this.sdkUnity = sdkUnity;
    }

    public void login(int loginType, boolean keepSession) {
        // Results of this call are reported as OnLogin. Whichever request set the callback name
        // last decides where onSessionProcessed reports.
        onSessionProcessedCallback = UnityOnLogin;

        // With keepSession true, no session is built and login runs on whatever session is already
        // current.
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
            SdkFacade.setActiveSession(session);
        }

        SdkFacade.startLogin(sdkUnity.getGameActivity(), this);
    }

    private static boolean stringIsNullOrEmpty(String str) {
        return str == null || str.length() <= 0;
    }

    public boolean needGuestMigration() {
        // True when either the session id or the token is null or empty. needGuestBackup returns
        // exactly the opposite.
        return stringIsNullOrEmpty(SdkFacade.getCachedSessionId()) || stringIsNullOrEmpty(SdkFacade.getCachedUserId());
    }

    public int getLoginRecord() {
        // Returns the restored session's platform, or 0 when no session can be restored.
        if (SdkFacade.tryRestoreSession(sdkUnity.getGameActivity())) {
            return Session.getActiveSession().getPlatform();
        }
        return 0;
    }

    public void logout() {
        // Logout is posted to the UI thread, so this method returns before logout has run.
        sdkUnity.getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkFacade.logout(sdkUnity.getGameActivity());

            }
        });
    }

    public void setGoogleClientID(String clientId) {
        ClientIdStore.setClientId(clientId);
    }

    @Override
    public void onSessionProcessed(Session session, Exception exception) {
        // Sessions still OPENING are not forwarded, so Unity only receives results from later
        // statuses.
        if (session.getState() != SessionState.OPENING) {
            LoginResp loginResp = LoginResp.OnSessionProcessed(session, exception);
            UnityMessage.getInstance().sendToUnity(onSessionProcessedCallback, loginResp);
        }
    }

    /**
     * Reports the KEY_SAF_PERMISSION_RET extra and the KEY_SAF_EXCEPTION message. A missing
     * intent, a missing extra, or an error while reading falls back to result 3 with a descriptive
     * message.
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
            result.result = 3;
            msg = "migrate exception: " + e.getMessage();
        }

        result.msg = msg;
        UnityMessage.getInstance().sendToUnity("OnMigrateGuestResult", result);
    }

    public boolean needGuestBackup() {
        return !stringIsNullOrEmpty(SdkFacade.getCachedSessionId()) && !stringIsNullOrEmpty(SdkFacade.getCachedUserId());
    }

    public boolean supportGuestBackup() {
        // Unlike migration, backup support depends only on the API level.
        if (Build.VERSION.SDK_INT >= 30) {
            return true;
        }
        return false;
    }

    /**
     * Same handling as onMigrateGuestResult, reported as OnBackupGuestResult.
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

    /**
     * Same handling as onMigrateGuestResult, reported as OnResetGuestResult.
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

    /**
     * Same handling as onMigrateGuestResult, reported as OnAutosaveGuestResult.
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
     * Payload for the guest SAF callbacks: the result value plus an optional message.
     */
    private static class SAFResult {
        public int result;
        public String msg;
    }
}
