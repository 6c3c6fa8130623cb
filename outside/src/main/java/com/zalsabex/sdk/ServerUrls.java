/*
 * Holds process-wide static configuration for the SDK's network endpoints and builds each service
 * URL from one of two hosts. The connect host serves the auth, account and friends endpoints, and
 * the msdk host serves the pricing, rebate and payment endpoints. Each host resolves in the same
 * order: a non-empty override first, then a dev or test host when the environment is TEST, then a
 * production host that carries the app id as a subdomain when one is set. setEnvironment and
 * setDevMode rebuild trackedUrls from the state at that moment, and setEnvironment also switches
 * DebugConfig logging, so overrides and the app id need to be in place before those setters run.
 */
package com.zalsabex.sdk;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import debug.DebugConfig;

public class ServerUrls {

    /**
     * Holds the eight connect-host URLs as resolved at the last setEnvironment or setDevMode call;
     * changing an override or the app id does not rebuild it. The list is public and mutable, so
     * any caller can change its contents.
     */
    public static final List trackedUrls = new ArrayList();

    public static boolean sdkEnabled = true;

    /**
     * Each override takes precedence over environment and dev mode when it is non-null and
     * non-empty; an empty string falls through to the normal resolution.
     */
    private static String connectHostOverride;
    private static String hostOverride;
    private static String msdkHostOverride;

    /**
     * Any value other than TEST, PRODUCTION included, takes the production branches in the URL
     * builders and the longer session timeout.
     */
    private static Environment environment;
    private static boolean devMode;
    private static List defaultScopes;
    private static boolean flag;

    /**
     * setTestMode keeps these two fields as an inverse pair; setEnvironment does not touch them,
     * so after class initialization they are independent of environment.
     */
    public static boolean testMode;
    public static boolean productionMode;

    static {
        // computed before the environment is assigned
        ServerUrls.testMode = isTestEnvironment();
        // Environment is still null at this point, so isTestEnvironment returns false, and the
        // class starts with testMode false and productionMode true even though environment is set
        // to TEST just below.
        ServerUrls.productionMode = !isTestEnvironment();
        // Arrays.asList gives a fixed-size list that getDefaultScopes returns as it is, so a
        // caller that adds or removes a scope gets UnsupportedOperationException.
        ServerUrls.defaultScopes = Arrays.asList("public_profile", "user_friends", "email");
        ServerUrls.environment = Environment.TEST;
        ServerUrls.devMode = false;
    }

    /**
     * Rebuilds trackedUrls against the new environment, then turns DebugConfig logging and
     * debugging on for TEST and off for any other value, null included.
     */
    public static void setEnvironment(final Environment environment) {
        ServerUrls.environment = environment;
        refreshTrackedUrls();
        applyEnvironmentFlags(environment);
    }

    /**
     * Dev mode matters only while environment is TEST, where it chooses the dev hosts over the
     * test hosts; trackedUrls is rebuilt either way.
     */
    public static void setDevMode(final boolean devMode) {
        ServerUrls.devMode = devMode;
        refreshTrackedUrls();
    }

    public static void setTestMode(final boolean testMode) {
        ServerUrls.productionMode = !testMode;
        ServerUrls.testMode = testMode;
    }

    public static void setHostOverride(final String hostOverride) {
        ServerUrls.hostOverride = hostOverride;
    }

    public static void setConnectHostOverride(final String connectHostOverride) {
        ServerUrls.connectHostOverride = connectHostOverride;
    }

    public static void setMsdkHostOverride(final String msdkHostOverride) {
        ServerUrls.msdkHostOverride = msdkHostOverride;
    }

    public static boolean isDevMode() {
        return ServerUrls.devMode;
    }

    public static Environment getEnvironment() {
        return ServerUrls.environment;
    }

    public static boolean isTestEnvironment() {
        return ServerUrls.environment == Environment.TEST;
    }

    /**
     * A TEST session expires after 600000 ms, ten minutes; every other environment gets 604800000
     * ms, seven days.
     */
    public static long getSessionTimeout() {
        if (ServerUrls.getEnvironment() == Environment.TEST) {
            return 600000L;
        }
        return 604800000L;
    }

    public static List getDefaultScopes() {
        return ServerUrls.defaultScopes;
    }

    public static String getHostOverride() {
        return ServerUrls.hostOverride;
    }

    public static boolean isFlagSet() {
        return ServerUrls.flag;
    }

    private static void applyEnvironmentFlags(final Environment environment) {
        if (environment == Environment.TEST) {
            // The chained assignment gives both DebugConfig fields the same value.
            DebugConfig.logEnabled = (DebugConfig.debugEnabled = true);
        } else {
            DebugConfig.logEnabled = (DebugConfig.debugEnabled = false);
        }
    }

    public static void setFlag(final boolean flag) {
        ServerUrls.flag = flag;
    }

    public static String getConnectBaseUrl() {
        String connectBase;
        if (ServerUrls.connectHostOverride != null && ServerUrls.connectHostOverride.length() > 0) {
            connectBase = ServerUrls.connectHostOverride;
        } else if (ServerUrls.environment == Environment.TEST) {
            if (ServerUrls.devMode) {
                connectBase = "https://devconnect.sdkhost.example";
            } else {
                connectBase = "https://testconnect.sdkhost.example";
            }
        } else {
            final String appId = GameSdk.getAppId();
            if (TextUtils.isEmpty(appId)) {
                connectBase = "https://connect.sdkhost.example";
            } else {
                connectBase = String.format("https://%s.connect.sdkhost.example", appId);
            }
        }
        return connectBase;
    }

    /**
     * Resolves the msdk host by the same rules as getConnectBaseUrl, using its own override and
     * host names.
     */
    public static String getMsdkHost() {
        String msdkHost;
        if (ServerUrls.msdkHostOverride != null && ServerUrls.msdkHostOverride.length() > 0) {
            msdkHost = ServerUrls.msdkHostOverride;
        } else if (ServerUrls.environment == Environment.TEST) {
            if (ServerUrls.devMode) {
                msdkHost = "https://devmsdk.sdkhost.example";
            } else {
                msdkHost = "https://testmsdk.sdkhost.example";
            }
        } else {
            final String appId = GameSdk.getAppId();
            if (TextUtils.isEmpty(appId)) {
                msdkHost = "https://msdk.sdkhost.example";
            } else {
                msdkHost = String.format("https://%s.msdk.sdkhost.example", appId);
            }
        }
        return msdkHost;
    }

    public static String getMsdkApiUrl() {
        return getMsdkHost() + "/api/msdk";
    }

    public static String getTokenUrl() {
        return getConnectBaseUrl() + "/oauth/token";
    }

    public static String getTokenRefreshUrl() {
        return getConnectBaseUrl() + "/oauth/token/refresh";
    }

    public static String getTokenExchangeUrl() {
        return getConnectBaseUrl() + "/oauth/token/exchange";
    }

    public static String getTokenInspectUrl() {
        return getConnectBaseUrl() + "/oauth/token/inspect";
    }

    public static String getFacebookExchangeUrl() {
        return getConnectBaseUrl() + "/oauth/token/facebook/exchange";
    }

    public static String getGuestTokenUrl() {
        return getConnectBaseUrl() + "/api/v2/oauth/guest/token:grant";
    }

    public static String getGuestRegisterUrl() {
        return getConnectBaseUrl() + "/api/v2/oauth/guest:register";
    }

    public static String getVkExchangeUrl() {
        return getConnectBaseUrl() + "/oauth/token/vk/exchange/v2";
    }

    public static String getPgsExchangeUrl() {
        return getConnectBaseUrl() + "/oauth/token/pgs/exchange";
    }

    public static String getGoogleExchangeUrl() {
        return getConnectBaseUrl() + "/oauth/token/google/exchange";
    }

    public static String getLineExchangeUrl() {
        return getConnectBaseUrl() + "/oauth/token/line/exchange";
    }

    public static String getTwitterExchangeUrl() {
        return getConnectBaseUrl() + "/oauth/token/twitter/exchange";
    }

    public static String getVerifySmsOtpUrl() {
        return getConnectBaseUrl() + "/game/verify_sms_otp";
    }

    public static String getSendSmsOtpUrl() {
        return getConnectBaseUrl() + "/game/send_sms_otp";
    }

    public static String getGuestBindUrl() {
        return getConnectBaseUrl() + "/game/guest/bind";
    }

    public static String getPlatformInfoUrl() {
        return getConnectBaseUrl() + "/bind/app/platform/info/get";
    }

    public static String getPlatformCreateUrl() {
        return getConnectBaseUrl() + "/bind/app/platform/create";
    }

    public static String getMobileInfoUrl() {
        return getConnectBaseUrl() + "/game/get_mobile_info";
    }

    public static String getUserInfoUrl() {
        return getConnectBaseUrl() + "/oauth/user/info/get";
    }

    /**
     * Ends in a question mark so callers append the query string directly.
     */
    public static String getAccountOauthUrl() {
        return getConnectBaseUrl() + "/oauth/garena?";
    }

    public static String getUniversalOauthUrl() {
        return getConnectBaseUrl() + "/universal/oauth?";
    }

    public static String getFriendsUrl() {
        return getConnectBaseUrl() + "/oauth/user/friends/get/v2";
    }

    public static String getFriendsInfoUrl() {
        return getConnectBaseUrl() + "/oauth/user/friends/info/get/v2";
    }

    public static String getInappFriendsUrl() {
        return getConnectBaseUrl() + "/oauth/user/friends/inapp/get/v2";
    }

    public static String getLogoutUrl() {
        return getConnectBaseUrl() + "/oauth/logout";
    }

    public static String getUnbindMobileUrl() {
        return getConnectBaseUrl() + "/game/unbind_mobile_no";
    }

    public static String getBindMobileUrl() {
        return getConnectBaseUrl() + "/game/bind_mobile_no";
    }

    public static String getPricingUrl() {
        return getMsdkApiUrl() + "/v2/info/pricing";
    }

    public static String getEventConfigUrl() {
        return getMsdkApiUrl() + "/v2/info/event/config";
    }

    public static String getEventPricingUrl() {
        return getMsdkApiUrl() + "/v2/info/event/pricing";
    }

    public static String getRebatesInfoUrl() {
        return getMsdkApiUrl() + "/v2/info/rebates";
    }

    public static String getRebatesRedeemUrl() {
        return getMsdkApiUrl() + "/v2/rebates/redeem";
    }

    public static String getOptionsUrl() {
        return getMsdkApiUrl() + "/v2/options/get";
    }

    public static String getEligibilityUrl() {
        return getMsdkApiUrl() + "/v2/pay/eligibility";
    }

    public static String getGoogleCommitUrl() {
        return getMsdkApiUrl() + "/v2/pay/google/commit";
    }

    public static String getPayEventInitUrl() {
        return getMsdkApiUrl() + "/v2/pay/event/init";
    }

    public static String getPayCancelEventUrl() {
        return getMsdkApiUrl() + "/v2/pay/event/cancel";
    }

    /**
     * A fixed address that ignores environment, dev mode and overrides.
     */
    public static String getFeedbackUrl() {
        return "https://connect.sdkportal.example/app/feedback";
    }

    /**
     * Clears the list and refills it with eight URLs in a fixed order, each resolved against the
     * current overrides, environment, dev mode and app id. Nothing synchronizes it; it runs on
     * whichever thread calls setEnvironment or setDevMode.
     */
    private static void refreshTrackedUrls() {
        ServerUrls.trackedUrls.clear();
        ServerUrls.trackedUrls.add(getTokenUrl());
        ServerUrls.trackedUrls.add(getTokenRefreshUrl());
        ServerUrls.trackedUrls.add(getTokenInspectUrl());
        ServerUrls.trackedUrls.add(getUserInfoUrl());
        ServerUrls.trackedUrls.add(getFriendsUrl());
        ServerUrls.trackedUrls.add(getInappFriendsUrl());
        ServerUrls.trackedUrls.add(getFriendsInfoUrl());
        ServerUrls.trackedUrls.add(getGuestBindUrl());
    }

    /**
     * Only TEST is checked by name; PRODUCTION matters only because it is not TEST.
     */
    public enum Environment
    {
        PRODUCTION,
        TEST;

    }

    /**
     * SOURCE retention means the compiler discards this annotation, so reflection cannot see it at
     * run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SdkFlag {
    }

    /**
     * This interface and the ones after it declare no methods and serve only as type names.
     */
    public interface AuthRequestContext
    {
    }

    public interface ResultCallback
    {
    }

    public interface SdkCallback
    {
    }

    public interface FriendListener
    {
    }

    public interface UserProfileListener
    {
    }

    public interface PaymentListener
    {
    }

    public interface RebateListener
    {
    }

    public interface EventListener
    {
    }

    public interface TokenListener
    {
    }

    public interface OtpListener
    {
    }

    public interface GuestListener
    {
    }

    public interface BindListener
    {
    }

    public interface AccountListener
    {
    }

    public interface LoginListener
    {
    }

    public interface SessionCallback
    {
    }

    public interface ProviderCallback
    {
    }

    public interface ErrorCallback
    {
    }
}
