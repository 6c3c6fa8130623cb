/*
 * Starts MigrateGuestActivity for one of four flows. Each launcher passes its own code both as the
 * "RequestCode" intent extra and as the startActivityForResult request code, so the started
 * activity sees the code in its intent and the caller gets the same code back in onActivityResult.
 * Below Android 11 (API 30), every launcher logs an error and returns without starting anything.
 */
package com.zalsabex.sdk.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.zalsabex.sdk.helper.Logger;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class MigrateGuestLauncher {
    /**
     * The four codes are distinct, so results from different flows can be told apart in the
     * caller's onActivityResult.
     */
    private static final int REQUESTCODE_CONNECT = 1001;
    private static final int REQUESTCODE_REBIND_3RD_PHONE = 2001;
    private static final int REQUESTCODE_DELETE_ACCOUNT = 3001;
    private static final int REQUESTCODE_CHANGE_PHONE = 4001;
    /**
     * Extra name under which the chosen request code travels inside the intent.
     */
    private static final String KEY_REQUESTCODE = "RequestCode";

    /* Launches the migrate guest flow with request code 3001; requires Android 11 or above */
    public static void launchMigrate3001(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Logger.error("Your device is below Android 11!");
            return;
        }
        // setClass makes this an explicit intent for the given class within the calling activity's
        // package.
        Intent intent = new Intent();
        intent.setClass(activity, MigrateGuestActivity.class);
        intent.putExtra(KEY_REQUESTCODE, REQUESTCODE_DELETE_ACCOUNT);
        activity.startActivityForResult(intent, REQUESTCODE_DELETE_ACCOUNT);
    }

    /* Launches the migrate guest flow with request code 2001; requires Android 11 or above */
    public static void launchMigrate2001(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Logger.error("Your device is below Android 11!");
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, MigrateGuestActivity.class);
        intent.putExtra(KEY_REQUESTCODE, REQUESTCODE_REBIND_3RD_PHONE);
        activity.startActivityForResult(intent, REQUESTCODE_REBIND_3RD_PHONE);
    }

    /* Launches the migrate guest flow with request code 1001; requires Android 11 or above */
    public static void launchMigrate1001(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Logger.error("Your device is below Android 11!");
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, MigrateGuestActivity.class);
        intent.putExtra(KEY_REQUESTCODE, REQUESTCODE_CONNECT);
        activity.startActivityForResult(intent, REQUESTCODE_CONNECT);
    }

    /* Launches the migrate guest flow with request code 4001; requires Android 11 or above */
    public static void launchMigrate4001(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Logger.error("Your device is below Android 11!");
            return;
        }
        Intent intent = new Intent();
        intent.setClass(activity, MigrateGuestActivity.class);
        intent.putExtra(KEY_REQUESTCODE, REQUESTCODE_CHANGE_PHONE);
        activity.startActivityForResult(intent, REQUESTCODE_CHANGE_PHONE);
    }

    /**
     * SOURCE retention discards this marker at compile time; it only labels fields and parameters
     * and has no runtime effect.
     */
    @Target({ElementType.FIELD, ElementType.PARAMETER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ParamFieldAnnotation {
    }
}
