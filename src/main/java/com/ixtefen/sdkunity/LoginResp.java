/*
 * Builds the payload that onSessionProcessed sends to Unity from a session and an optional
 * exception. Without an exception it copies the state value and error code, and it fills ids,
 * token and platforms only in TOKEN_AVAILABLE. With an exception only the message and trace are
 * set, so status and errCode stay 0.
 */
package com.ixtefen.sdkunity;

import android.util.Log;

import com.zalsabex.sdk.Session;
import com.zalsabex.sdk.SessionState;

public class LoginResp {
    public int status; //This is Zalsabex sdk session status

    /**
     * platform comes from the session, while originalPlatform and primaryPlatform come from its
     * access token; all three stay 0 unless the token is available.
     */
    public int platform;
    public int originalPlatform;
    public int primaryPlatform;

    public String openID;
    public String accessToken;
    public int errCode;
    public String exceptionMessage;
    /**
     * Stack frames joined with newlines; left null when the trace is empty.
     */
    public String exceptionStackTrace;

    public static LoginResp OnSessionProcessed(Session session, Exception exception) {
        final LoginResp loginResp = new LoginResp();

        if (exception == null) {
            loginResp.status = session.getState().getValue();
            loginResp.errCode = session.getErrorCode();

            if (session.getState() == SessionState.TOKEN_AVAILABLE) {
                loginResp.openID = session.getOpenId();
                loginResp.accessToken = session.getAccessToken().getToken();

                loginResp.platform = session.getPlatform();
                loginResp.originalPlatform = session.getAccessToken().getPlatform();
                loginResp.primaryPlatform = session.getAccessToken().getPrimaryPlatform();
            }
            else {
                // Other states only log, and their id, token and platform fields keep default
                // values.
                if (session.getState() == SessionState.CLOSED_WITH_ERROR || session.getState() == SessionState.CLOSED) {
                    Log.e("[GarenaMSDK]", "Login Fail");
                }
                else {
                    Log.e("[GarenaMSDK]", "Ignoring session status: " + session.getState().toString());
                }
            }
        } else {
            loginResp.exceptionMessage = exception.getMessage();

            StackTraceElement[] stackTraceElements = exception.getStackTrace();
            if (stackTraceElements != null && stackTraceElements.length > 0) {
                String[] arr = new String[stackTraceElements.length];
                for (int i = 0; i < stackTraceElements.length; ++i) {
                    arr[i] = stackTraceElements[i].toString();
                }
                loginResp.exceptionStackTrace = String.join("\n", arr);
            }
        }

        return loginResp;
    }

}
