// Stand-in for the Facebook SDK's access token (com.facebook.android:facebook-core); see FacebookSdk. The current
// token starts empty (signed out); a test or a runner script signs a user in with setCurrentAccessToken. Refreshing
// renews an expired token's expiry.
package com.facebook;

import java.util.Date;

public final class AccessToken {
    private static volatile AccessToken current;
    private final String token;
    private final String applicationId;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String applicationId, String userId, Date expires) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.expires = expires;
    }

    public interface AccessTokenRefreshCallback {
        void OnTokenRefreshed(AccessToken accessToken);

        void OnTokenRefreshFailed(FacebookException exception);
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public static void refreshCurrentAccessTokenAsync(AccessTokenRefreshCallback callback) {
        AccessToken token = current;
        if (token == null) {
            callback.OnTokenRefreshFailed(new FacebookException("No current access token to refresh"));
            return;
        }
        // Renews locally for 60 days from now (60 × 24 × 3600 × 1000 ms) and calls back at once,
        // where the library asks Facebook's servers.
        current = new AccessToken(token.token, token.applicationId, token.userId, new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000));
        callback.OnTokenRefreshed(current);
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
