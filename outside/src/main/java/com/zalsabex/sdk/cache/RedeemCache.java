/*
 * Persists a session token and the time of the last redeem in preferences reached through the app
 * context, and decides when a redeem is due again. markRedeemed stamps the current time, and
 * needsRedeem returns true when that stamp is unset, older than eight hours, in the future, or at
 * or before the latest daily reset at 19:00 UTC.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;

import com.zalsabex.sdk.SdkFacade;

public class RedeemCache {

    /**
     * 68,400,000 ms is 19 hours, so each daily reset falls at 19:00 UTC.
     */
    private static final long RESET_GMT_OFFSET_MS = 68_400_000L;
    private static final long COOLDOWN_MS = 28_800_000L;         // 8 h

    private final AppPrefsStore cache = new AppPrefsStore();


    private static class AppPrefsStore extends PreferenceStoreBase {

        @Override
        protected Context getContext() {
            return SdkFacade.getAppContext();
        }
    }


    private int currentHour() {
        long nowSeconds = System.currentTimeMillis() / 1000;
        // Hour of the day in UTC, 0 to 23, taken from seconds since the epoch.
        return (int) nowSeconds % 86_400 / 3600;
    }

    private long previousResetBoundary() {
        long nowSeconds = System.currentTimeMillis() / 1000;
        long dayStart = nowSeconds - (nowSeconds % 86_400);
        return (dayStart - 86_400) * 1000 + RESET_GMT_OFFSET_MS;
    }

    private long currentResetBoundary() {
        long nowSeconds = System.currentTimeMillis() / 1000;
        long dayStart = nowSeconds - (nowSeconds % 86_400);
        return dayStart * 1000 + RESET_GMT_OFFSET_MS;
    }

    private boolean isStale(long ts) {
        // Picks the latest 19:00 UTC boundary already passed: at 21:00 it is today's, at 10:00 it
        // is yesterday's.
        long boundary = currentHour() >= 19 ? currentResetBoundary() : previousResetBoundary();
        // A stamp in the future also counts as stale, so a clock set back forces a redeem.
        return ts <= boundary || ts >= System.currentTimeMillis();
    }


    public void clearSession() {
        cache.putString("KEY_MSDK_TOKEN_SESSION", "");
    }

    public void resetRedeemTime() {
        // -1 lies before any boundary, so the next needsRedeem call returns true.
        cache.putLong("KEY_LAST_REDEEM_TIME", -1L);
    }

    public String getSession() {
        return cache.getString("KEY_MSDK_TOKEN_SESSION", "");
    }

    public boolean needsRedeem() {
        long lastTs = cache.getLong("KEY_LAST_REDEEM_TIME", 0L);
        return isStale(lastTs)
                || lastTs == 0L
                || (System.currentTimeMillis() - lastTs) > COOLDOWN_MS;
    }

    public void setSession(String token) {
        cache.putString("KEY_MSDK_TOKEN_SESSION", token);
    }

    public void markRedeemed() {
        cache.putLong("KEY_LAST_REDEEM_TIME", System.currentTimeMillis());
    }

}
