// Stand-in for the Facebook SDK's app events logger (com.facebook.android:facebook-core); see FacebookSdk. No app
// event is logged here, so there is no user data or user id to clear.
package com.facebook.appevents;

public class AppEventsLogger {
    public static void clearUserData() {
    }

    public static void clearUserID() {
    }
}
