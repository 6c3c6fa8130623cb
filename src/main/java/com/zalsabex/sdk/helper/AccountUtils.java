/*
 * Gathers the small lookups the SDK needs. Most configuration comes from the app's own manifest
 * meta-data through readMetaData, except the Play Games client id, where a value the game set
 * takes precedence. Installed packages are found through packageInfo, which turns a missing
 * package into null. The remaining helpers test connectivity, open a deeplink in another app, read
 * the active session's token, map a server error string to an error code and give the clock in
 * whole seconds. None of them keeps state; each call reads the system afresh.
 */
package com.zalsabex.sdk.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixtefen.pay.android.ErrorCode2;
import com.zalsabex.sdk.ClientIdStore;

/**
 * Reads the app's own manifest meta-data (app id and key, Twitter, TikTok and Play Games values)
 * and answers the SDK's questions about installed apps, the network and the clock.
 */
public final class AccountUtils {
    /**
     * Meta-data keys on the application element; readMetaData looks each one up in the manifest
     * bundle.
     */
    static final String APP_ID = "com.zalsabex.sdk.ApplicationId";
    static final String APP_KEY = "com.zalsabex.sdk.ApplicationKey";
    static final String TWITTER_KEY = "com.zalsabex.sdk.TwitterConsumerKey";
    static final String TWITTER_SECRET = "com.zalsabex.sdk.TwitterConsumerSecret";
    static final String TIKTOK_SECRET = "com.zalsabex.sdk.TiktokSecretKey";
    /**
     * This key is read under the Play Games name rather than the SDK's own prefix.
     */
    static final String PLAY_GAMES_APP_ID = "com.google.android.gms.games.APP_ID";
    static final String PLAY_GAMES_CLIENT_ID = "com.zalsabex.sdk.PlayGamesClientId";

    private AccountUtils() {
    }

    /**
     * The value as text; a number written in the manifest comes back as its digits. Null without a
     * context or without the key.
     */
    static String readMetaData(Context context, String key) {
        if (context == null) {
            return null;
        }
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            // String.valueOf keeps numeric meta-data usable: a value declared as an integer
            // arrives in the bundle as an Integer and becomes, for example, "12345" here.
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String resolveAppId(Context context) {
        return readMetaData(context, APP_ID);
    }

    /** 0 when the app id is missing or not a number. */
    public static int getAppId(Context context) {
        try {
            // A missing id passes null to parseInt, which throws NumberFormatException and so also
            // gives 0, as does "abc".
            return Integer.parseInt(resolveAppId(context));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getAppKeyFromManifest(Context context) {
        return readMetaData(context, APP_KEY);
    }

    public static String getTwitterKey(Context context) {
        return readMetaData(context, TWITTER_KEY);
    }

    public static String getTwitterSecret(Context context) {
        return readMetaData(context, TWITTER_SECRET);
    }

    public static String getTiktokSecret(Context context) {
        return readMetaData(context, TIKTOK_SECRET);
    }

    /** The client id the game set (SdkUnity.setGoogleClientID), else the manifest's. */
    public static String getPlayGamesClientId(Context context) {
        String clientId = ClientIdStore.getClientId();
        // An empty stored id counts as unset, and only then is the manifest read.
        return TextUtils.isEmpty(clientId) ? readMetaData(context, PLAY_GAMES_CLIENT_ID) : clientId;
    }

    /** The Play Games app id is the game's numeric project id. */
    public static boolean isPlayGamesAppIdValid(Context context) {
        String appId = readMetaData(context, PLAY_GAMES_APP_ID);
        // isDigitsOnly alone would accept an empty string, so emptiness is checked first;
        // "123456789" passes, while "abc" or a missing key fails.
        return !TextUtils.isEmpty(appId) && TextUtils.isDigitsOnly(appId);
    }

    /** This app's version code; null without a context. */
    public static Integer getVersionCode(Context context) {
        PackageInfo info = context == null ? null : packageInfo(context, context.getPackageName());
        // A package that cannot be found also yields null.
        return info == null ? null : info.versionCode;
    }

    public static String getAppVersion(Context context) {
        PackageInfo info = context == null ? null : packageInfo(context, context.getPackageName());
        return info == null ? null : info.versionName;
    }

    /**
     * Unlike getVersionCode, this and getInstalledVersion need a non-null context.
     */
    public static boolean isAppInstalled(String packageName, Context context) {
        return packageInfo(context, packageName) != null;
    }

    /** 0 when the package is not installed. */
    public static int getInstalledVersion(Context context, String packageName) {
        PackageInfo info = packageInfo(context, packageName);
        return info == null ? 0 : info.versionCode;
    }

    /** Opens the deeplink in the package: Activity.RESULT_OK when started, RESULT_CANCELED when not. */
    public static int launchPackage(Activity activity, String packageName, String deeplink) {
        // setPackage limits the view intent to that one app, so when the app is missing or cannot
        // handle the link, the start fails instead of opening some other handler.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).setPackage(packageName);
        try {
            activity.startActivity(intent);
            return Activity.RESULT_OK;
        } catch (ActivityNotFoundException e) {
            return Activity.RESULT_CANCELED;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing ConnectivityManager and no active network both count as offline, and a network
        // that is still connecting also fails isConnected.
        return network != null && network.isConnected();
    }

    /** The active session's access token, or null without one. */
    public static String getAccessToken() {
        com.zalsabex.sdk.Session session = com.zalsabex.sdk.Session.getActiveSession();
        // No active session, or a session without a token object, gives null.
        return session == null || session.getAccessToken() == null ? null : session.getAccessToken().getToken();
    }

    /** The error a reply's "error" names, or null for none. */
    public static ErrorCode2 getErrorFromResponse(String error) {
        // An empty or missing error means the reply succeeded, so no code is looked up; anything
        // else goes to ErrorCodeMapper with a null second argument.
        return TextUtils.isEmpty(error) ? null : com.zalsabex.sdk.networking.ErrorCodeMapper.mapErrorString(error, null);
    }

    public static ErrorCode2 getErrorFromJson(org.json.JSONObject object) {
        // optString returns an empty string for a missing key, which getErrorFromResponse reads as
        // no error.
        return getErrorFromResponse(object.optString("error"));
    }

    public static long nowSeconds() {
        // Integer division truncates, so 12999 ms gives 12 s.
        return System.currentTimeMillis() / 1000;
    }

    private static PackageInfo packageInfo(Context context, String packageName) {
        try {
            // Flags 0 asks for the basic info only, which is enough for versionCode and
            // versionName.
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
