// The part of src/main/java/com/ixtefen/sdkunity/Login.java that waits for Play Games sessions (PlatformSdk.*Pgs)
// and guest migration (guest.GuestHelper, MigrateGuestActivity) to build; these members go back into that class
// when they do.
package com.ixtefen.sdkunity;

import android.content.pm.ResolveInfo;
import android.os.Build;

import com.zalsabex.sdk.PlatformSdk;
import com.zalsabex.sdk.account.MigrateGuestActivity;
import com.zalsabex.sdk.networking.model.RecallToken;
import com.zalsabex.sdk.networking.model.RecallTokenResponse;
import com.zalsabex.sdk.networking.model.SaveTokenResponse;
import com.zalsabex.sdk.networking.ResultCode;

import plugin.PayResult;

import java.util.List;

import guest.GuestHelper;

public class Login {
    public void writeSessionToPGS() {
        try {
            PlatformSdk.writeSessionToPgs(sdkUnity.getGameActivity(), new PlatformSdk.ResultCallback<PayResult<SaveTokenResponse>>() {
                @Override
                public void onPluginResult(PayResult<SaveTokenResponse> payResult) {
                    if (payResult.isSuccess()) {
                        SaveTokenResponse saveTokenResponse = payResult.getData();
                        // A successful result with no body reports the code of ERR_PARSE. The code
                        // is sent as decimal text.
                        ResultCode resultCode = saveTokenResponse != null ? saveTokenResponse.getResult() : ResultCode.ERR_PARSE;
                        UnityMessage.getInstance().sendToUnity(UnityCallback_WriteSessionToPGS, resultCode.getCode() + "");
                    } else {
                        // Failure sends an empty string. A thrown error sends its message instead.
                        UnityMessage.getInstance().sendToUnity(UnityCallback_WriteSessionToPGS, "");
                    }
                }
            });
        } catch (Throwable e) {
            UnityMessage.getInstance().sendToUnity(UnityCallback_WriteSessionToPGS, e.getMessage());
        }
    }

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
                                // Only the first stored token is recalled; any further tokens are
                                // ignored.
                                RecallToken recallToken = tokens.get(0);
                                if (recallToken != null) {
                                    // A login platform of 0 is replaced with the token's primary
                                    // platform before recalling.
                                    if (recallToken.getLoginPlatform() == 0) {
                                        recallToken.setLoginPlatform(recallToken.getPrimaryPlatform());
                                    }

                                    // Set before recallSession so the recalled session's result
                                    // goes to the read-session callback instead of OnLogin. The
                                    // field is shared, so a later login() call redirects it again.
                                    onSessionProcessedCallback = UnityCallback_ReadSessionFromkPGS;
                                    try {
                                        PlatformSdk.recallSession(sdkUnity.getGameActivity(), recallToken, Login.this);
                                    } catch (Throwable e) {
                                        UnityMessage.getInstance().sendToUnity(UnityCallback_ReadSessionFromkPGS, e.getMessage());
                                    }
                                    // Returning here skips the "success without data" message. The
                                    // outcome then arrives through onSessionProcessed, or through
                                    // the catch above.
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
            PlatformSdk.signInPgs(sdkUnity.getGameActivity(), new PlatformSdk.ResultCallback<PayResult<Boolean>>() {
                @Override
                public void onPluginResult(PayResult<Boolean> payResult) {
                    if (payResult.isSuccess()) {
                        Boolean pgsStillLogged = payResult.getData();
                        // Sends the Boolean itself, or the text "null" when success carries no
                        // value. Failure sends an empty string.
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

    public boolean supportGuestMigration() {
        // Migration needs API 30 or later and an activity that resolves the open-tree intent. Any
        // error during the query counts as unsupported.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                List<ResolveInfo> list = sdkUnity.getGameActivity().getPackageManager().queryIntentActivities(MigrateGuestActivity.createOpenTreeIntent(), 0);
                return list != null && list.size() > 0;
            } catch (Throwable e) {
            }
        }
        return false;
    }

    public void migrateGuest() {
        GuestHelper.migrate(sdkUnity.getGameActivity());
    }

    public void backupGuest() {
        GuestHelper.backup(sdkUnity.getGameActivity());
    }

    public void resetGuest() {
        GuestHelper.reset(sdkUnity.getGameActivity());
    }

    public void autosaveGuest() {
        GuestHelper.autosave(sdkUnity.getGameActivity());
    }
}
