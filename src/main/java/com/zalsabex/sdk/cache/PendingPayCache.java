/*
 * Records the time of the last pending-payment commit for each user id in a private
 * SharedPreferences file, and reports whether the commit interval has passed since then.
 * isCommitDue compares the elapsed time with getCommitInterval, and markCommitted, also reached
 * through add, stamps the current time.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsabex.sdk.SdkConfig;

public class PendingPayCache {

    private final SharedPreferences prefs;
    private static volatile PendingPayCache instance;

    private PendingPayCache(Context context) {
        prefs = context.getSharedPreferences("com.ixtefen.android.msdk.PendingPayCachePreference", Context.MODE_PRIVATE);
    }

    /**
     * The context is used only by the first call; later calls return the same instance whatever
     * context they pass.
     */
    public static PendingPayCache getInstance(Context context) {
        if (instance == null) {
            synchronized (PendingPayCache.class) {
                if (instance == null) {
                    instance = new PendingPayCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * A user with no entry reads as 0, so isCommitDue is true for them until markCommitted runs.
     */
    private long getLastCommitTime(Context context, String currentUserId) {
        return getInstance(context).prefs.getLong(currentUserId, 0);
    }

    public long getCommitInterval(Context context) {
        // The test environment uses 50 seconds; otherwise a stored override applies, with a
        // default of 86400000 ms, one day.
        if (SdkConfig.getEnvironment() == SdkConfig.Environment.TEST) {
            return 50000L;
        }
        return getInstance(context).prefs.getLong(
                "KEY_PENDING_COMMIT_REQUEST_INTERVAL",
                86400000L);
    }

    public boolean isCommitDue(Context context, String currentUserId) {
        // Example: with the one-day default, 86,400,000 ms elapsed is not due and 86,400,001 ms
        // is, since the comparison is strict.
        long timeElapsed = System.currentTimeMillis() - getLastCommitTime(context, currentUserId);
        // time elapsed > pending commit interval
        return timeElapsed > getCommitInterval(context);
    }

    public boolean contains(Context context, String key) {
        return getInstance(context).prefs.contains(key);
    }

    /**
     * Stores the current time under the key, so contains returns true for that key afterwards.
     */
    public void add(Context context, String key) {
        markCommitted(context, key);
    }

    public void markCommitted(Context context, String currentUserId) {
        SharedPreferences.Editor editor = getInstance(context).prefs.edit();
        editor.putLong(currentUserId, System.currentTimeMillis());
        editor.apply();
    }
}
