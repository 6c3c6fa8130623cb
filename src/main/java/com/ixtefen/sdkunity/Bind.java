/*
 * Bridges account-binding operations between the SDK's Session, SdkFacade and LoginTokenService
 * and the Unity side, reporting each outcome by passing a fixed message name and a payload to
 * UnityMessage.sendToUnity. getBindSession and getPlatformBindingSession build a provider session,
 * start a login, and turn the session's final state into a BindSessionRsp; they skip intermediate
 * OPENING reports. getPlatformBindingInfo and performPlatformBinding work from the active
 * session's access token, and performPlatformBinding also needs a cached session whose token it
 * links as a secondary token. The two clear methods and the failure paths send an empty string
 * instead of a payload.
 */
package com.ixtefen.sdkunity;

import errors.AuthException;

import com.zalsabex.sdk.LoginMode;
import com.zalsabex.sdk.SdkFacade;
import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.SessionState;
import com.zalsabex.sdk.networking.NetworkRequest;
import com.zalsabex.sdk.networking.model.BindPlatformInfoResponse;
import com.zalsabex.sdk.networking.service.LoginTokenService;

import org.json.JSONException;
import org.json.JSONObject;

public class Bind {
    /**
     * Each constant is the message name passed to sendToUnity, so renaming one changes which
     * message Unity receives.
     */
    private  final  String bindSessionCallback =  "OnGetBindSession";
    private  final  String clearThirdPartySessionCallback =  "OnClearThirdPartySession";
    private  final  String platformBindingInfoCallback =  "OnGetPlatformBindingInfoComplete";
    private  final  String platformBindingSessionCallback =  "OnGetPlatformBindingSession";
    private  final  String performPlatformBindingCallback =  "OnPerformPlatformBindingComplete";
    private  final  String clearPlatformBindingCallback =  "OnClearPlatformBindingSession";

    SdkUnity sdkUnity;

    public Bind(SdkUnity sdkUnity){
        this.sdkUnity = sdkUnity;
    }

    /**
     * Always copies the exception message; extraMessage is set only for an AuthException whose
     * details are non-null and non-empty, and otherwise stays null.
     */
    private void fillErrorInfo(BindSessionRsp ret, Exception e) {
        ret.exception = e.getMessage();

        if (e instanceof AuthException) {
            String message  = ((AuthException)e).getDetails();
            if (message != null && message.length() > 0) {
                ret.extraMessage = message;
            }
        }
    }


    /**
     * Shared reply for both bind-session flows; openID and accessToken are filled only when the
     * session reaches TOKEN_AVAILABLE.
     */
    public class BindSessionRsp{
        public   int platform;
        public   int errCode;
        public   String openID;
        public   String accessToken;
        public   String exception;
        public  String extraMessage;
    }

    /**
     * Sends under the platform-binding clear name, not the third-party one, with an empty payload
     * once the SDK reports completion.
     */
    public void clearSwapSession(){
        Session.clearSwapSession(new Session.CompletionCallback(){
            @Override
            public void onComplete(){
                UnityMessage.getInstance().sendToUnity(clearPlatformBindingCallback, "");
            }

        });
    }

    public void clearThirdPartySession(){
        Session.clearThirdPartySession(new Session.CompletionCallback(){
            @Override
            public void onComplete(){
                UnityMessage.getInstance().sendToUnity(clearThirdPartySessionCallback, "");
            }
        });
    }

    public void getBindSession(final int platform) {
        SdkUnity.Log("getBindSession");
        // A fresh session for the provider that Utility.getProvider maps from platform, registered
        // with SdkFacade.setCachedSession before loginNormal starts.
        Session newSession = new Session.Builder(SdkUnity.getGameActivity())
                .setAppId(SdkFacade.getAppId())
                .setLoginMode(LoginMode.LEGACY_ENABLED)
                .setUserType(Utility.getProvider(platform))
                .setPlatform(56300)
                .setAppKey(SdkUnity.appKey)
                .build();
        SdkFacade.setCachedSession(newSession);
        SdkFacade.loginNormal(SdkUnity.getGameActivity(), new Session.SessionCallback() {
            @Override
            public void onSessionProcessed(Session session, Exception e) {
                // OPENING is an intermediate report; returning without sending means Unity hears
                // only from a later state of the same login.
                if(session!=null && session.getState() == SessionState.OPENING){
                    SdkUnity.Log("opening new session");
                    return; // still opening, wait for the final state
                }
                Bind.BindSessionRsp ret = new Bind. BindSessionRsp();
                // The requested index is the default, and a nonzero platform from the session
                // overrides it; for example, request 3 with a session reporting 7 sends 7.
                ret.platform = platform;
                if (session != null) {
                    ret.errCode =  session.getErrorCode();

                    if (session.getPlatform() != 0) {
                        ret.platform = session.getPlatform();
                    }
                }
                // Without an exception, TOKEN_AVAILABLE adds the open ID and token, CLOSED or
                // CLOSED_WITH_ERROR keeps the error code, and any other state is logged and sent
                // with just platform and errCode.
                if (e == null) {
                    if (session.getState() == SessionState.TOKEN_AVAILABLE) {
                        SdkUnity.Log( "Bind Login Success. Game can send the new token to game server" );// successful case
                        ret.openID = session.getOpenId();
                        ret.accessToken =  session.getAccessToken().getToken();

                        if (session.getPlatform() != 0) {
                            ret.platform = session.getPlatform();
                        }
                    } else if (session.getState() == SessionState.CLOSED_WITH_ERROR
                            || session.getState() == SessionState.CLOSED) {
                        SdkUnity.LogError( "Bind Login fail" );
                        ret.errCode =  session.getErrorCode();
                    } else {
                        SdkUnity.LogError( "unprocess seesion status: " + session.getState().toString());
                    }
                } else {
                    // With an exception, the reply carries its message and any AuthException
                    // details instead of session data.
                    fillErrorInfo(ret, e);
                }
                // Reached for every non-OPENING report, so success and failure use the same
                // message name.
                UnityMessage.getInstance().sendToUnity(bindSessionCallback, ret);
            }
        });
    }

    public void getPlatformBindingInfo(){
        try{
            // If there is no active session or it has no token, the dereference throws, and the
            // catch below reports the failure instead.
            LoginTokenService.fetchBindPlatformInfo(Session.getActiveSession().getAccessToken().getToken(),
                    (BindPlatformInfoResponse response) -> {
                        UnityMessage.getInstance().sendToUnity(platformBindingInfoCallback, response);
                    });
        }catch(Throwable e){
            // An empty string tells Unity that no binding-info response exists.
            UnityMessage.getInstance().sendToUnity(platformBindingInfoCallback, "");
        }
    }

    public void getPlatformBindingSession(int index){
        final int platform = index;
        try{
            // Mirrors getBindSession but uses a different platform value, registers through
            // setBindingSession, starts through startLogin and does not log.
            Session sSession = new Session.Builder(SdkUnity.getGameActivity())
                    .setAppId(SdkFacade.getAppId())
                    .setAppKey(SdkUnity.appKey)
                    .setLoginMode(LoginMode.LEGACY_ENABLED)
                    .setUserType(Utility.getProvider(platform))
                    .setPlatform(56301)
                    .build();
            SdkFacade.setBindingSession(sSession);
            SdkFacade.startLogin(SdkUnity.getGameActivity(), new Session.SessionCallback() {
                @Override
                public void onSessionProcessed(Session session, Exception e) {
                    // As in getBindSession, intermediate OPENING reports are ignored.
                    if(session!=null && session.getState() == SessionState.OPENING){
                        return; // still opening, wait for the final state
                    }
                    Bind.BindSessionRsp ret = new Bind. BindSessionRsp();
                    ret.platform = platform;
                    if (session != null) {
                        ret.errCode =  session.getErrorCode();

                        if (session.getPlatform() != 0) {
                            ret.platform = session.getPlatform();
                        }
                    }
                    if (e == null) {
                        if (session.getState() == SessionState.TOKEN_AVAILABLE) {
                            ret.openID = session.getOpenId();
                            ret.accessToken =  session.getAccessToken().getToken();

                            if (session.getPlatform() != 0) {
                                ret.platform = session.getPlatform();
                            }
                        } else if (session.getState() == SessionState.CLOSED_WITH_ERROR
                                || session.getState() == SessionState.CLOSED) {
                            ret.errCode =  session.getErrorCode();
                        } else {
                            SdkUnity.LogError( "unprocess seesion status: " + session.getState().toString());
                        }
                    } else {
                        fillErrorInfo(ret, e);
                    }

                    UnityMessage.getInstance().sendToUnity(platformBindingSessionCallback, ret);
                }
            });
        }catch(Throwable e){
            // A failure while building or starting the login yields a reply with only the
            // requested platform and the message; errCode stays 0.
            Bind.BindSessionRsp ret = new Bind. BindSessionRsp();
            ret.platform = platform;
            ret.exception =  e.getMessage();
            UnityMessage.getInstance().sendToUnity(platformBindingSessionCallback, ret);
        }
    }

    public void performPlatformBinding(){
        try{
            // Both the active session and the cached session need tokens; if either is missing,
            // Unity gets an empty string and no network call is made.
            if(Session.getActiveSession()!=null &&
                    Session.getActiveSession().getAccessToken()!=null){
                Session cachedSession = Session.getCachedSession();
                if(cachedSession!=null&&cachedSession.getAccessToken()!=null){
                    // link the cached session's token to the current session
                    String secondaryToken = cachedSession.getAccessToken().getToken();
                    // The active token is the primary one, and the cached token is linked to it;
                    // the raw JSON response is forwarded unchanged.
                    LoginTokenService.linkSecondaryToken(Session.getActiveSession().getAccessToken().getToken(),
                            secondaryToken, new NetworkRequest.JsonCallback() {
                                @Override
                                public void onCompleted(JSONObject response) {
                                        UnityMessage.getInstance().sendToUnity(performPlatformBindingCallback, response);
                                }
                            });
                }else{
                    UnityMessage.getInstance().sendToUnity(performPlatformBindingCallback, "");
                }
            }else{
                UnityMessage.getInstance().sendToUnity(performPlatformBindingCallback, "");
            }
        }catch(Throwable e){
            // A thrown error is reported as a JSON object with an "error" key; a JSONException
            // from put is swallowed, so the object may be sent without that key.
            JSONObject o = new JSONObject();
            try {o.put("error", e.getMessage());} catch(JSONException ex) { ;}
            UnityMessage.getInstance().sendToUnity(performPlatformBindingCallback, o);
        }
    }

    public void resetGuest() {
        SdkUnity.Log("Bind.resetGuest");
        // Logout is delegated to SdkFacade, and no Unity message is sent from here.
        SdkFacade.logout(SdkUnity.getGameActivity());
    }
}
