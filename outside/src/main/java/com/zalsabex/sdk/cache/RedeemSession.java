/*
 * Keeps a session token and the last redeem time in a context-backed cache, and decides whether a
 * new redeem is allowed. canRedeem allows one when no time is stored, when eight hours have
 * passed, or when the stored time predates the latest daily reset at 19:00 UTC.
 */
package com.zalsabex.sdk.cache;

import android.content.Context;

import com.zalsabex.sdk.GameSdk;

public class RedeemSession {
    public static final long REDEEM_INTERVAL = 28800000;
    public static final String KEY_MSDK_TOKEN_SESSION = "KEY_MSDK_TOKEN_SESSION";
    public static final String KEY_LAST_REDEEM_TIME = "KEY_LAST_REDEEM_TIME";
    private final AppContextSource store = new AppContextSource();

    private int getCurrentHour() {
        return (int)(System.currentTimeMillis() / 1000L) % 86400 /3600;
    }

    private long getYesterdayResetTime() {
        long nowInSec = System.currentTimeMillis() / 1000;
        return ((nowInSec - nowInSec % 86400 - 86400)*1000) + 68400000;
    }

    private long getTodayResetTime() {
        long nowInSec = System.currentTimeMillis() / 1000;
        return ((nowInSec - nowInSec % 86400)*1000) + 68400000;
    }

    private boolean isBeforeReset(long lastTime) {
        long resetTime;
        // Before 19:00 UTC today's reset has not happened yet, so yesterday's applies; at 10:00
        // the cutoff is yesterday 19:00.
        if (getCurrentHour() >= 19) {
            resetTime = getTodayResetTime();
        } else {
            resetTime = getYesterdayResetTime();
        }

        // A stored time later than now is also treated as stale.
        return (lastTime <= resetTime) || ((lastTime >= System.currentTimeMillis()));
    }

    public void clearToken() {
        store.putString(KEY_MSDK_TOKEN_SESSION, "");
    }

    public void clearRedeemTime() {
        // -1 lies before any reset time, so canRedeem returns true afterwards.
        store.putLong(KEY_LAST_REDEEM_TIME, -1L);
    }

    public String getToken() {
        return store.getString(KEY_MSDK_TOKEN_SESSION, "");
    }

    public boolean canRedeem() {

        long lastTime =  store.getLong(KEY_LAST_REDEEM_TIME, 0L);
        // 28800000 ms is eight hours; 0 is the default when nothing was recorded.
        return isBeforeReset(lastTime) || lastTime == 0L || System.currentTimeMillis() - lastTime > REDEEM_INTERVAL;
    }

    public void setToken(String token) {
        store.putString(KEY_MSDK_TOKEN_SESSION, token);
    }

    public void recordRedeemTime() {
        store.putLong(KEY_LAST_REDEEM_TIME, System.currentTimeMillis());
    }

    private static class AppContextSource extends ContextCache {
        @Override
        protected Context getContext() {
            return GameSdk.getAppContext();
        }
    }
}
