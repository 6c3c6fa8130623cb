// Stand-in for the Facebook SDK's settings (com.facebook.android:facebook-core). The served SDK does not run under
// Robolectric without its own initialization, which reaches Facebook's servers; this keeps the settings in memory.
package com.facebook;

import java.util.concurrent.Executor;

public final class FacebookSdk {
    private static volatile Executor executor;
    private static volatile boolean advertiserIdCollectionEnabled = true;
    private static volatile boolean autoLogAppEventsEnabled = true;
    private static volatile String graphApiVersion = "v16.0";

    private FacebookSdk() {
    }

    public static void setExecutor(Executor executor) {
        FacebookSdk.executor = executor;
    }

    /**
     * Null until setExecutor is called, where the library falls back to a default executor of its
     * own.
     */
    public static Executor getExecutor() {
        return executor;
    }

    public static boolean getAdvertiserIDCollectionEnabled() {
        return advertiserIdCollectionEnabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIdCollectionEnabled = enabled;
    }

    public static boolean getAutoLogAppEventsEnabled() {
        return autoLogAppEventsEnabled;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static void setGraphApiVersion(String version) {
        graphApiVersion = version;
    }

    public static String getGraphApiVersion() {
        return graphApiVersion;
    }
}
