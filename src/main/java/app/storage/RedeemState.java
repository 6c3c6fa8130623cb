/*
 * Tracks a session token and the last redeem time in preferences reached through the SDK app
 * context, and decides when a redeem is due again. The deadline rolls over at 19:00 UTC each day,
 * and a redeem older than 8 hours is also due.
 */
package app.storage;

import android.content.Context;

import com.zalsabex.sdk.SdkFacade;

public class RedeemState {
    private final ContextPrefs store = new ContextPrefs();

    // Hour of the day (UTC)
    private int currentHour() {
        int now = (int) (System.currentTimeMillis() / 1000) % 86400 / 3600;
        return now;
    }

    // 19:00 UTC of the previous day, in milliseconds
    private long previousResetTime() {
        long now = System.currentTimeMillis() / 1000;
        // Truncating to midnight UTC and adding 68400 seconds (19 hours) gives 19:00; subtracting
        // 86400 steps back one day.
        return ((now - (now % 86400)) - 86400 + 68400) * 1000;
    }

    // 19:00 UTC of the current day, in milliseconds
    private long currentResetTime() {
        long now = System.currentTimeMillis() / 1000;
        return ((now - (now % 86400)) + 68400) * 1000;
    }

    private boolean isExpired(long redeemTime) {
        // Picks the latest 19:00 UTC already passed: at 10:00 UTC that is yesterday's, at 20:00
        // UTC today's.
        long threshold = currentHour() >= 19 ? currentResetTime() : previousResetTime();
        // A redeem time in the future, such as after a clock change, also counts as expired.
        return redeemTime <= threshold || redeemTime >= System.currentTimeMillis();
    }

    public void clearSessionToken() {
        store.putString("KEY_MSDK_TOKEN_SESSION", "");
    }

    public void clearRedeemTime() {
        // A time of -1 lies before every reset threshold, so isRedeemDue returns true afterwards.
        store.putLong("KEY_LAST_REDEEM_TIME", -1L);
    }

    public String getSessionToken() {
        return store.getString("KEY_MSDK_TOKEN_SESSION", "");
    }

    // Due after the last reset, when never redeemed, or after 8 hours
    public boolean isRedeemDue() {
        long redeemTime = store.getLong("KEY_LAST_REDEEM_TIME", 0L);
        return isExpired(redeemTime) ||
                redeemTime == 0L ||
                System.currentTimeMillis() - redeemTime > 28800000L;
    }

    public void setSessionToken(String token) {
        store.putString("KEY_MSDK_TOKEN_SESSION", token);
    }

    public void markRedeemTime() {
        store.putLong("KEY_LAST_REDEEM_TIME", System.currentTimeMillis());
    }

    /**
     * Gives PrefsStore its context from the SDK facade on each call instead of holding one.
     */
    private static class ContextPrefs extends PrefsStore {
        @Override
        protected Context getContext() {
            return SdkFacade.getAppContext();
        }
    }
}
