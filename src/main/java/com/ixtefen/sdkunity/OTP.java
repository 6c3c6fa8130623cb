/*
 * Bridges a Unity game to the SDK's phone, recipient-binding, identity and account-swap flows.
 * Each public method starts one SdkFacade, SessionActions or Session call on the activity from
 * SdkUnity.getGameActivity() and relays the outcome through UnityMessage under a fixed callback
 * name. Most handlers send an empty string on success and a BaseResp built by toBaseResp on
 * failure, while a few forward the SDK's data object instead. Recipient-based calls first turn an
 * int code and a value into a Recipient with toRecipientType. getSwapSession installs a new
 * Session and receives its outcome through this class's own onSessionProcessed.
 */
package com.ixtefen.sdkunity;

import plugin.PluginResult;

import com.zalsabex.sdk.LoginMode;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.SessionActions;
import com.zalsabex.sdk.SessionState;
import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.account.security.model.SecurityVerifierBindInfo;
import com.zalsabex.sdk.account.security.model.SwapTokenInfo;
import com.zalsabex.sdk.networking.model.BaseResp;
import com.zalsabex.sdk.networking.model.BoundMobileNumberResponse;
import com.zalsabex.sdk.networking.ResultCode;
import com.ixtefen.pay.android.ErrorCode2;
import com.google.gson.Gson;

import verification.Credential;
import verification.Recipient;

public class OTP implements Session.SessionCallback {
    /**
     * Message names passed as the first argument of UnityMessage.sendToUnity by the handlers
     * below, so changing a value changes the name the Unity side receives.
     */
    private final String getOtpCallback = "OnGetOTP";
    private final String verifyOtpCallback = "OnVerifyOTP";
    private final String bindPhoneCallback = "OnBindOrUpdatePhoneNum";
    private final String unbindPhoneCallback = "OnUnbindPhoneNum";
    private final String retrieveBoundPhoneCallback = "OnRetrieveBoundPhoneNumInfo";

    private final String getBindInfoCallback = "OnGetBindInfo";
    private final String getBindOtpCallback = "OnGetBindAccountOTP";
    private final String verifyBindOtpCallback = "OnVerifyBindAccountOTP";
    private final String createBindCallback = "OnCreateBindRequest";
    private final String createRebindCallback = "OnCreateRebindRequest";
    private final String createUnbindCallback = "OnCreateUnbindRequest";

    private final String verifyIdentityOtpCallback = "OnVerifyIdentityByOTP";
    private final String verifyIdentityPasswordCallback = "OnVerifyIdentityByPassword";

    private final String cancelRequestCallback = "OnCancelRequest";

    private final String getSwapOtpCallback = "OnGetSwapAccountOTP";
    private final String verifySwapOtpCallback = "OnVerifySwapByOTP";
    private final String swapSessionCallback = "OnGetSwapSession";
    private final String clearSwapSessionCallback = "OnClearSwapSession";
    private final String swapCompletedCallback = "OnSwapCompleted";
    private SdkUnity sdkUnity;

    public OTP(SdkUnity sdkUnity) {
        this.sdkUnity = sdkUnity;
    }

    /**
     * Builds the failure payload sent to Unity. A Data result whose payload is a BaseResp is
     * returned as is. An Error result becomes a BaseResp with 0 first, its error code's getCode()
     * second and its exception's message third. Any other PluginResult subtype yields the
     * ERR_PARSE and ErrorCode2.ERROR codes with no message.
     */
    private BaseResp toBaseResp(PluginResult result) {
        if (result instanceof PluginResult.Data) {
            Object obj = result.getData();
            if (obj != null && obj instanceof BaseResp) {
                return (BaseResp) obj;
            }
        } else if (result instanceof PluginResult.Error) {
            return new BaseResp(0, ((PluginResult.Error) result).errorCode.getCode(), result.getException().getMessage());
        } else {
            return new BaseResp(ResultCode.ERR_PARSE.getCode(), ErrorCode2.ERROR.getCode(), null);
        }
        // Reached only by a Data result whose payload is null or not a BaseResp, so a caller may
        // pass null on to sendToUnity.
        return null;
    }

    /**
     * Integer codes that callers pass as recipientType; toRecipientType turns each one into the
     * matching Recipient factory call.
     */
    public class OTPRecipientType {
        public static final int Mobile = 1;
        public static final int Email = 2;
        public static final int WhatsApp = 3;
    }

    /**
     * Maps the three OTPRecipientType codes to Recipient.mobile, Recipient.email or
     * Recipient.whatsApp, each carrying recipientValue. For example, recipientType 2 with "a@b"
     * gives Recipient.email("a@b").
     */
    private Recipient toRecipientType(int recipientType, String recipientValue) {
        switch (recipientType) {
            case OTPRecipientType.Mobile:
                return Recipient.mobile(recipientValue);
            case OTPRecipientType.WhatsApp:
                return Recipient.whatsApp(recipientValue);
            case OTPRecipientType.Email:
                return Recipient.email(recipientValue);
            // Any other code gives null, and every caller passes the result straight into its
            // SessionActions call without checking it.
            default:
                return null;
        }
    }

    /**
     * Hands countryCode and phoneNumber to SdkFacade.loginWithAccount. The outcome is reported
     * under "OnGetOTP": an empty string when isSuccessful() holds, otherwise the toBaseResp
     * conversion.
     */
    public void getOTP(final String countryCode, final String phoneNumber) {
        SdkFacade.loginWithAccount(SdkUnity.getGameActivity(), countryCode, phoneNumber, new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    UnityMessage.getInstance().sendToUnity(getOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(getOtpCallback, toBaseResp(result));
                }
            }
        });
    }


    /**
     * Hands phoneNumber and otp to SdkFacade.linkAccount and reports under "OnVerifyOTP" with the
     * same empty-string or BaseResp shape.
     */
    public void verifyOTP(final String phoneNumber, final String otp) {
        SdkFacade.linkAccount(SdkUnity.getGameActivity(), phoneNumber, otp, new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    UnityMessage.getInstance().sendToUnity(verifyOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(verifyOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Passes the country code and number to SdkFacade.loginWithCredentials and reports under
     * "OnBindOrUpdatePhoneNum".
     */
    public void bindOrUpdatePhoneNum(final String countryCode, final String phoneNum) {
        SdkFacade.loginWithCredentials(SdkUnity.getGameActivity(), countryCode, phoneNum, new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    UnityMessage.getInstance().sendToUnity(bindPhoneCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(bindPhoneCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * SdkFacade.loginWithEmail receives the country code and phone number exactly as given. The
     * outcome goes to "OnUnbindPhoneNum".
     */
    public void unbindPhoneNum(final String countryCode, final String phoneNum) {
        SdkFacade.loginWithEmail(SdkUnity.getGameActivity(), countryCode, phoneNum, new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    UnityMessage.getInstance().sendToUnity(unbindPhoneCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(unbindPhoneCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * The payload shape is reversed from the other handlers: success forwards the SDK's data
     * object and failure sends an empty string, so no BaseResp error detail reaches Unity here.
     */
    public void retrieveBoundPhoneNumInfo() {
        SdkFacade.loginWithAccountPicker(SdkUnity.getGameActivity(), new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    // The successful payload must be a BoundMobileNumberResponse; any other type
                    // would throw ClassCastException inside this callback.
                    BoundMobileNumberResponse response = (BoundMobileNumberResponse) result.getData();
                    UnityMessage.getInstance().sendToUnity(retrieveBoundPhoneCallback, response);
                } else {
                    UnityMessage.getInstance().sendToUnity(retrieveBoundPhoneCallback, "");
                }
            }
        });
    }

    /**
     * Runs SessionActions.startUnlink. On success the SecurityVerifierBindInfo carried by the
     * result is forwarded to "OnGetBindInfo" instead of an empty string.
     */
    public void getBindInfo() {
        SessionActions.startUnlink(SdkUnity.getGameActivity(), new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    SecurityVerifierBindInfo response = (SecurityVerifierBindInfo) result.getData();
                    UnityMessage.getInstance().sendToUnity(getBindInfoCallback, response);
                } else {
                    UnityMessage.getInstance().sendToUnity(getBindInfoCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Sends region and the converted Recipient to SessionActions.startRegionLogin and reports
     * under "OnGetBindAccountOTP".
     */
    public void getBindAccountOTP(String region, int recipientType, String recipientValue) {
        SessionActions.startRegionLogin(SdkUnity.getGameActivity(), region, toRecipientType(recipientType, recipientValue), new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    UnityMessage.getInstance().sendToUnity(getBindOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(getBindOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Sends otp and the converted Recipient to SessionActions.startOtpLogin and reports under
     * "OnVerifyBindAccountOTP".
     */
    public void verifyBindAccountOTP(String otp, int recipientType, String recipientValue) {
        SessionActions.startOtpLogin(SdkUnity.getGameActivity(), otp, toRecipientType(recipientType, recipientValue), new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    UnityMessage.getInstance().sendToUnity(verifyBindOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(verifyBindOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * SessionActions.startLoginWithSecondaryPassword takes the Recipient before the password, the
     * reverse of this method's parameter order.
     */
    public void createBindRequest(String password, int recipientType, String recipientValue) {
        SessionActions.startLoginWithSecondaryPassword(SdkUnity.getGameActivity(), toRecipientType(recipientType, recipientValue), password, new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    UnityMessage.getInstance().sendToUnity(createBindCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(createBindCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Only a Recipient is passed to SessionActions.startLoginWithRecipient. The outcome goes to
     * "OnCreateRebindRequest".
     */
    public void createRebindRequest(int recipientType, String recipientValue) {
        SessionActions.startLoginWithRecipient(SdkUnity.getGameActivity(), toRecipientType(recipientType, recipientValue), new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    UnityMessage.getInstance().sendToUnity(createRebindCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(createRebindCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * SessionActions.startLinkAccount receives nothing but the activity. The outcome goes to
     * "OnCreateUnbindRequest".
     */
    public void createUnbindRequest() {
        SessionActions.startLinkAccount(SdkUnity.getGameActivity(), new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    UnityMessage.getInstance().sendToUnity(createUnbindCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(createUnbindCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * otp is wrapped by Credential.fromOtp before SessionActions.startCredentialLogin, together
     * with the converted Recipient.
     */
    public void verifyIdentityByOTP(String otp, int recipientType, String recipientValue) {
        SessionActions.startCredentialLogin(SdkUnity.getGameActivity(), Credential.fromOtp(otp), toRecipientType(recipientType, recipientValue), new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    UnityMessage.getInstance().sendToUnity(verifyIdentityOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(verifyIdentityOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * password is wrapped by Credential.fromPassword for SessionActions.startCredentialRegister.
     * No recipient is involved.
     */
    public void verifyIdentityByPassword(String password) {
        SessionActions.startCredentialRegister(SdkUnity.getGameActivity(), Credential.fromPassword(password), new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    UnityMessage.getInstance().sendToUnity(verifyIdentityPasswordCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(verifyIdentityPasswordCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Runs SessionActions.startLogin with just the activity and reports under "OnCancelRequest".
     */
    public void cancelRequest() {
        SessionActions.startLogin(SdkUnity.getGameActivity(), new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    UnityMessage.getInstance().sendToUnity(cancelRequestCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(cancelRequestCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Sends region and the converted Recipient to SessionActions.startRegionUnlink and reports
     * under "OnGetSwapAccountOTP".
     */
    public void getSwapAccountOTP(String region, int recipientType, String recipientValue) {
        SessionActions.startRegionUnlink(SdkUnity.getGameActivity(), region, toRecipientType(recipientType, recipientValue), new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    UnityMessage.getInstance().sendToUnity(getSwapOtpCallback, "");
                } else {
                    UnityMessage.getInstance().sendToUnity(getSwapOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Sends otp and the converted Recipient to SessionActions.startOtpVerify. Success forwards the
     * SwapTokenInfo data object rather than an empty string.
     */
    public void verifySwapByOTP(String otp, int recipientType, String recipientValue) {
        SessionActions.startOtpVerify(SdkUnity.getGameActivity(), otp, toRecipientType(recipientType, recipientValue), new SdkFacade.PluginCallback<PluginResult>() {
            @Override
            public void onPluginResult(PluginResult result) {
                if (result.isSuccessful()) {
                    // Assumes the successful payload is a SwapTokenInfo; another type would throw
                    // ClassCastException here.
                    SwapTokenInfo response = (SwapTokenInfo) result.getData();
                    UnityMessage.getInstance().sendToUnity(verifySwapOtpCallback, response);
                } else {
                    UnityMessage.getInstance().sendToUnity(verifySwapOtpCallback, toBaseResp(result));
                }
            }
        });
    }

    /**
     * Builds a fresh Session. App id and key come from SdkUnity's static fields, the provider int
     * becomes the user type through Utility.getProvider, and legacy login mode is enabled.
     */
    public void getSwapSession(int provider) {
        Session session = new Session.Builder(SdkUnity.getGameActivity())
                .setAppId(SdkUnity.appId)
                .setAppKey(SdkUnity.appKey)
                .setLoginMode(LoginMode.LEGACY_ENABLED)
                .setUserType(Utility.getProvider(provider))
                .setPlatform(56302)
                .build();
        // Registers the new Session with SdkFacade ahead of the swapAccount call that follows.
        SdkFacade.setLastSession(session);

        // Passing this as the callback routes the swap outcome to onSessionProcessed below rather
        // than to an inline handler.
        SdkFacade.swapAccount(SdkUnity.getGameActivity(), this);
    }

    @Override
    public void onSessionProcessed(Session session, Exception exception) {
        // An OPENING session is only logged, so Unity hears nothing until a later invocation
        // carries another state. Any other state, with or without an exception, becomes a
        // LoginResp sent under "OnGetSwapSession".
        if (session.getState() == SessionState.OPENING) {
            SdkUnity.Log("opening new session");
        } else {
            LoginResp resp = LoginResp.OnSessionProcessed(session, exception);
            UnityMessage.getInstance().sendToUnity(swapSessionCallback, resp);
        }
    }

    /**
     * Synchronous, unlike the other methods: it returns the LoginResp as a JSON string instead of
     * sending it through UnityMessage. It returns null when restoreOrCreateSession gives no
     * session. If that call throws, it returns the JSON of a LoginResp built from a null session
     * and the exception.
     */
    public String restoreSwapSession() {
        Gson gson = new Gson();
        try {
            final Session session = SdkFacade.restoreOrCreateSession();
            if (session != null) {
                return gson.toJson(LoginResp.OnSessionProcessed(session, null));
            }
            return null;
        } catch (Exception e) {
            return gson.toJson(LoginResp.OnSessionProcessed(null, e));
        }
    }

    /**
     * Refreshes the session and forwards every callback invocation as a LoginResp under
     * "OnSwapCompleted". Unlike onSessionProcessed, it has no OPENING filter.
     */
    public void completeSwap() {
        SessionActions.startSessionRefresh(SdkUnity.getGameActivity(), new Session.SessionCallback() {
            @Override
            public void onSessionProcessed(Session session, Exception exception) {
                UnityMessage.getInstance().sendToUnity(swapCompletedCallback, LoginResp.OnSessionProcessed(session, exception));
            }
        });
    }

    /**
     * Sends an empty string under "OnClearSwapSession" once clearing completes; there is no
     * failure path to report.
     */
    public void clearSwapSession() {
        Session.clearSwapSession(new Session.CompletionCallback() {
            @Override
            public void onComplete() {
                UnityMessage.getInstance().sendToUnity(clearSwapSessionCallback, "");
            }
        });
    }

    /**
     * Forwards the key to SdkConfig.setAppToken; nothing is reported to Unity.
     */
    public void setDataDomeSDKKey(String sdkKey) {
        SdkConfig.setAppToken(sdkKey);
    }

    /**
     * Forwards the flag to SdkConfig.setFlag; nothing is reported to Unity.
     */
    public void setDataDomeActivateLogger(boolean active) {
        SdkConfig.setFlag(active);
    }
}
