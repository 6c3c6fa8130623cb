/*
 * Tracks, per order id, when a pending-payment request was last made, and decides whether another
 * is due. isDue compares the time since markRequested with an interval that is fixed at 50 seconds
 * in the TEST environment and otherwise read from prefs, defaulting to one day.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalsabex.sdk.SdkConfig;

public class PendingPayCache {
    private static volatile PendingPayCache INSTANCE;
    private final SharedPreferences prefs;

    private PendingPayCache(final Context context) {
        this.prefs = context.getSharedPreferences("com.ixtefen.android.msdk.PendingPayCachePreference", Context.MODE_PRIVATE);
    }

    /**
     * The first context passed builds the singleton; later calls return it whatever context they
     * pass.
     */
    public static PendingPayCache getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (PendingPayCache.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PendingPayCache(context);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Returns 0 for an order never marked, so such an order is always due.
     */
    private long getTimestamp(final Context context, final String orderId) {
        return getInstance(context).prefs.getLong(orderId, 0);
    }

    public long getRequestInterval(final Context context) {
        if (SdkConfig.getEnvironment() == SdkConfig.Environment2.TEST) {
            return 50_000L;
        } else {
            // 86400000 ms is 24 hours; the stored interval replaces it when present.
            long interval = getInstance(context).prefs.getLong("KEY_PENDING_COMMIT_REQUEST_INTERVAL", 86400000L);
            return interval;
        }
    }

    /**
     * Strictly greater: marked at T with a one-day interval, the order becomes due only after T +
     * 86400000.
     */
    public boolean isDue(final Context context, final String orderId) {
        return (System.currentTimeMillis() - getTimestamp(context, orderId)) > getRequestInterval(context);
    }

    public void markRequested(final Context context, final String orderId) {
        SharedPreferences.Editor editor = getInstance(context).prefs.edit();
        // apply() updates the in-memory prefs at once and writes to disk in the background.
        editor.putLong(orderId, System.currentTimeMillis());
        editor.apply();
    }
}
