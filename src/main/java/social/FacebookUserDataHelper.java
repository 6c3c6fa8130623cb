/*
 * Static pass-throughs to AppEventsLogger; the class cannot be instantiated.
 */
package social;

import com.facebook.appevents.AppEventsLogger;

/**
 * Clears the user data and user id that Facebook app events carry.
 */
public final class FacebookUserDataHelper {
    /**
     * Private so only the static methods are used.
     */
    private FacebookUserDataHelper() {
    }

    public static void clearUserData() {
        AppEventsLogger.clearUserData();
    }

    public static void clearUserId() {
        AppEventsLogger.clearUserID();
    }
}
