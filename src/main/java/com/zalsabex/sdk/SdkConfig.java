/*
 * Holds process-wide SDK settings in static fields and builds endpoint URLs from them; feedbackUrl
 * is the only fixed one. Connect URLs start from connectBaseUrl and pay URLs from msdkBaseUrl via
 * payApiBaseUrl. Each base picks a non-empty override first, then a TEST host (dev or test), then
 * a production host keyed by SdkFacade.getAppId. URL getters recompute on every call and so follow
 * later setter calls, while the endpoints list is rebuilt only by setDevMode and setEnvironment.
 * setEnvironment also switches the debug flags, and sessionTimeoutMillis reads the same
 * environment.
 */
package com.zalsabex.sdk;

import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SdkConfig {
    /**
     * Both host overrides replace the entire base URL, but only when non-empty; null or "" falls
     * back to the environment-based choice.
     */
    private static String connectHostOverride;
    private static String apiHostOverride;
    private static boolean flag;
    private static String appToken;
    private static boolean devMode = false;


    /**
     * setEnvironment does not update these two flags; only setTestMode changes them. They start as
     * the default environment, TEST; environment itself is not assigned yet when they initialize.
     */
    public static boolean testMode = true;
    public static boolean productionMode = false;

    /**
     * Arrays.asList gives a fixed-size list shared by every caller of getDefaultPermissions: set
     * changes it for all callers, while add or remove throws UnsupportedOperationException.
     */
    private static List defaultPermissions = Arrays.asList("public_profile", "user_friends", "email");

    public static boolean isDevMode() {
        return devMode;
    }

    public static String guestTokenUrl() {
        return connectBaseUrl() + "/api/v2/oauth/guest/token:grant";
    }
    public static String friendsListUrl() {
        return connectBaseUrl() + "/oauth/user/friends/get/v2";
    }
    public static String friendsInfoUrl() {
        return connectBaseUrl() + "/oauth/user/friends/info/get/v2";
    }

    public static String inAppFriendsUrl() {
        return connectBaseUrl() + "/oauth/user/friends/inapp/get/v2";
    }

    public static String logoutUrl() {
        return connectBaseUrl() + "/oauth/logout";
    }

    public static String payApiBaseUrl() {
        return msdkBaseUrl() + "/api/msdk";
    }

    public static boolean sandboxEnabled = true;

    public static String msdkBaseUrl() {
        if (apiHostOverride != null && apiHostOverride.length() > 0) {
            return apiHostOverride;
        }

        // TEST ignores the app id entirely; devMode only chooses between the two test hosts and
        // has no effect in PRODUCTION.
        if (environment == SdkConfig.Environment.TEST) {
            if (devMode) return "https://devmsdk.sdk-host.example";
            return "https://testmsdk.sdk-host.example";
        }

        String appId = SdkFacade.getAppId();
        if (TextUtils.isEmpty(appId)) {
            return "https://msdk.sdk-host.example";
        }
        return String.format("https://%s.msdk.sdk-host.example", appId);
    }

    private static String legacyToken = null;

    /**
     * Snapshot of seven connect endpoints filled by refreshEndpoints; it stays empty until
     * setDevMode or setEnvironment runs and is not refreshed when an override or the app id
     * changes.
     */
    public final static List endpoints = new ArrayList();

    /**
     * Starts as TEST, so URLs point at test hosts until setEnvironment(PRODUCTION) is called,
     * unless an override is set.
     */
    private static Environment environment = Environment.TEST;

    public enum Environment {
        PRODUCTION, TEST;
        public boolean isProduction() {
            return this == PRODUCTION;
        }
    }


    public interface Callback {

    }

    public interface Handler {

    }

    public interface Provider {

    }

    public interface Validator {

    }

    public interface Observer {

    }

    public interface Resolver {

    }

    public interface Formatter {

    }

    public interface Writer {

    }

    public interface Parser {

    }

    public interface Reporter {

    }

    public interface Converter {

    }

    public interface Emitter {

    }

    public interface Source {

    }

    public interface Sink {

    }

    public interface Tracker {

    }

    public interface Notifier {

    }

    /**
     * Called only from setEnvironment, so DebugFlags keep their own initial values until the first
     * setEnvironment call.
     */
    private static void applyEnvironmentFlags(Environment env) {
        if (env == Environment.TEST) {
            debug.DebugFlags.enabled = true;
            debug.DebugFlags.verbose = true;
        } else {
            debug.DebugFlags.enabled = false;
            debug.DebugFlags.verbose = false;
        }
    }

    public static String payCancelUrl() {
        return payApiBaseUrl() + "/v2/pay/event/cancel";
    }

    public static String payInitUrl() {
        return payApiBaseUrl() + "/v2/pay/event/init";
    }

    public static String rebatesInfoUrl() {
        return payApiBaseUrl() + "/v2/info/rebates";
    }

    public static String rebatesRedeemUrl() {
        return payApiBaseUrl() + "/v2/rebates/redeem";
    }

    public static String guestRegisterUrl() {
        return connectBaseUrl() + "/api/v2/oauth/guest:register";
    }

    public static String mobileInfoUrl() {
        return connectBaseUrl() + "/game/get_mobile_info";
    }


    public static final class AppIds {
        /**
         * Picks one of two fixed ids based only on AppConfig.INSTANCE.isTestApp(), regardless of
         * environment and devMode.
         */
        public static int getAppId() {
            if (appconfig.AppConfig.INSTANCE.isTestApp()) {
                return 999999;
            }

            return 201069;
        }
    }


    public static String connectBaseUrl() {
        if (connectHostOverride != null && connectHostOverride.length() > 0) {
            return connectHostOverride;
        }

        // Same selection order as msdkBaseUrl: a non-empty override, then devconnect or
        // testconnect in TEST, then the production host by app id.
        if (environment == Environment.TEST) {
            if (devMode) return "https://devconnect.sdk-host.example";
            return "https://testconnect.sdk-host.example";
        }

        String appId = SdkFacade.getAppId();
        if (TextUtils.isEmpty(appId)) {
            return "https://connect.sdk-host.example";
        }
        return String.format("https://%s.connect.sdk-host.example", appId);
    }

    public static String testChannelCommitUrl() {
        return payApiBaseUrl() + "/v2/pay/test-channel/commit";
    }

    public static String tokenInspectUrl() {
        return connectBaseUrl() + "/oauth/token/inspect";
    }

    public static String refreshTokenUrl() {
        return connectBaseUrl() + "/oauth/token/refresh";
    }

    public static String unbindMobileUrl() {
        return connectBaseUrl() + "/game/unbind_mobile_no";
    }

    public static String bindMobileUrl() {
        return connectBaseUrl() + "/game/bind_mobile_no";
    }

    public static String userInfoUrl() {
        return connectBaseUrl() + "/oauth/user/info/get";
    }

    /**
     * Reads the environment field; testMode is a separate flag set only by setTestMode, so the two
     * can differ.
     */
    public static boolean isTestEnvironment() {
        return environment == Environment.TEST;
    }

    /**
     * Clears the list and re-adds the URLs in a fixed order, each resolved against the connect
     * base URL at the moment of the call.
     */
    private static void refreshEndpoints() {
        endpoints.clear();
        endpoints.add(refreshTokenUrl());
        endpoints.add(tokenInspectUrl());
        endpoints.add(userInfoUrl());
        endpoints.add(friendsListUrl());
        endpoints.add(inAppFriendsUrl());
        endpoints.add(friendsInfoUrl());
        endpoints.add(guestBindUrl());
    }

    public static void setFlag(boolean newFlag) {
        flag = newFlag;
    }

    public static void setAppToken(String token) {
        appToken = token;
    }

    public static String platformCreateUrl() {
        return connectBaseUrl() + "/bind/app/platform/create";
    }

    /**
     * Sets the two flags as exact opposites and leaves environment, endpoints and debug flags
     * unchanged.
     */
    public static void setTestMode(boolean isTestMode) {
        SdkConfig.productionMode = !isTestMode;
        SdkConfig.testMode = isTestMode;
    }

    public static String platformInfoUrl() {
        return connectBaseUrl() + "/bind/app/platform/info/get";
    }

    /**
     * Rebuilds endpoints because devMode changes the TEST connect host; the debug flags stay as
     * they are.
     */
    public static void setDevMode(boolean isDevMode) {
        SdkConfig.devMode = isDevMode;
        refreshEndpoints();
    }

    public static String facebookExchangeUrl() {
        return connectBaseUrl() + "/oauth/token/facebook/exchange";
    }

    public static void setApiHostOverride(String host) {
        SdkConfig.apiHostOverride = host;
    }

    public static String googleExchangeUrl() {
        return connectBaseUrl() + "/oauth/token/google/exchange";
    }

    /**
     * Does not rebuild endpoints, so that list keeps the previous host until setDevMode or
     * setEnvironment is called next.
     */
    public static void setConnectHostOverride(String host) {
        SdkConfig.connectHostOverride = host;
    }

    public static String lineExchangeUrl() {
        return connectBaseUrl() + "/oauth/token/line/exchange";
    }

    /**
     * environment is assigned first so refreshEndpoints resolves URLs against the new value;
     * testMode and productionMode are not touched.
     */
    public static void setEnvironment(Environment env) {
        environment = env;
        refreshEndpoints();
        applyEnvironmentFlags(env);
    }

    public static String pgsExchangeUrl() {
        return connectBaseUrl() + "/oauth/token/pgs/exchange";
    }

    public static String exchangeUrl() {
        return connectBaseUrl() + "/oauth/token/exchange";
    }

    public static String twitterExchangeUrl() {
        return connectBaseUrl() + "/oauth/token/twitter/exchange";
    }

    public static String vkExchangeUrl() {
        return connectBaseUrl() + "/oauth/token/vk/exchange/v3";
    }

    public static String guestBindUrl() {
        return connectBaseUrl() + "/game/guest/bind";
    }

    /**
     * Returns the connect base, not msdkBaseUrl, so it matches connectBaseUrl exactly.
     */
    public static String getApiBaseUrl() {
        return connectBaseUrl();
    }

    public static String sendSmsOtpUrl() {
        return connectBaseUrl() + "/game/send_sms_otp";
    }

    public static String verifySmsOtpUrl() {
        return connectBaseUrl() + "/game/verify_sms_otp";
    }

    public static String pricingUrl() {
        return payApiBaseUrl() + "/v2/info/pricing";
    }

    public static String optionsUrl() {
        return payApiBaseUrl() + "/v2/options/get";
    }

    public static long sessionTimeoutMillis() {
        if (getEnvironment() == SdkConfig.Environment.TEST) {
            // TEST sessions last 10 × 60 × 1000 = 600,000 ms, that is ten minutes.
            return 10 * 60 * 1000L;
        } else {
            // PRODUCTION sessions last 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, that is seven
            // days.
            return 7 * 24 * 60 * 60 * 1000L;
        }
    }

    public static boolean getFlag() {
        return flag;
    }

    public static String getAppToken() {
        return appToken;
    }

    public static Environment getEnvironment() {
        return environment;
    }

    public static String eventConfigUrl() {
        return payApiBaseUrl() + "/v2/info/event/config";
    }

    public static String eventPricingUrl() {
        return payApiBaseUrl() + "/v2/info/event/pricing";
    }

    public static List getDefaultPermissions() {
        return defaultPermissions;
    }

    /**
     * Fixed URL that ignores environment, devMode and both overrides.
     */
    public static String feedbackUrl() {
        return "https://connect.sdk-portal.example/app/feedback";
    }

    /**
     * The trailing ? lets callers append a query string directly, and universalOauthUrl works the
     * same way.
     */
    public static String providerOauthUrl() {
        return connectBaseUrl() + "/oauth/provider?";
    }

    public static String universalOauthUrl() {
        return connectBaseUrl() + "/universal/oauth?";
    }

    public static String googleCommitUrl() {
        return payApiBaseUrl() + "/v2/pay/google/commit";
    }

    /**
     * SOURCE retention means the compiler drops this annotation, so reflection cannot see it at
     * runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Marker {
    }

    public static String payEligibilityUrl() {
        return payApiBaseUrl() + "/v2/pay/eligibility";
    }
}
