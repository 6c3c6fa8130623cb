/*
 * Both strings are built afresh on each call from the SDK's current config and app id.
 */
package webauth;

import com.zalsabex.sdk.SdkConfig;
import com.zalsabex.sdk.SdkFacade;

/**
 * The web sign-in's authorize page and the app's redirect (gop<appId>://auth/).
 */
public final class OAuthConfig {
    private OAuthConfig() {
    }

    public static String authorizeBaseUrl() {
        // The URL ends in '?' so callers can append query parameters directly.
        return SdkConfig.connectBaseUrl() + "/oauth/authorize?";
    }

    public static String redirectUri() {
        return "gop" + SdkFacade.getAppId() + "://auth/";
    }
}
