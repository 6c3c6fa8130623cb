/*
 * Static helpers used by the payment code: turning a Bundle or a URL query into a string map,
 * hashing the app's signing certificate, checking whether the Activity behind a context is
 * finishing, resource and string lookups, and building a Bolts task that fails after a delay. The
 * helpers are independent of one another and keep no state between calls.
 */
package com.ixtefen.pay.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;

import bolts.CancellationTokenSource;
import bolts.Continuation;
import bolts.Task;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AppUtils {
    private static final Random random = new Random();

    /**
     * Every value is stored as its toString form and a null value becomes an empty string, so the
     * map never holds null values; a null bundle gives an empty map. For example, a bundle with
     * count -> 3 and tag -> null gives {count=3, tag=}.
     */
    public static Map<String, String> bundleToMap(Bundle b) {

        if (b == null)
            b = new Bundle();

        Map<String, String> map = new HashMap<>();
        for (String key : b.keySet()) {
            Object value = b.get(key);
            if (value == null) {
                map.put(key, "");
                continue;
            }
            map.put(key, value.toString());
        }

        return map;
    }

    /**
     * @return null if error happens or not found
     */
    public static String getSignatureHash(Context context) {
        Context appContext = context.getApplicationContext();
        String packageName = appContext.getPackageName();
        PackageInfo packageInfo;

        PackageManager manager = context.getPackageManager();
        try {
            // GET_SIGNATURES makes the package manager fill packageInfo.signatures; a missing
            // package gives null instead of an exception.
            packageInfo = manager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        if (packageInfo == null
                || packageInfo.signatures == null
                || packageInfo.signatures.length <= 0) {
            return null;
        }

        // Only the first signature is hashed; any further signing certificates are not considered.
        byte[] signatureBytes = packageInfo.signatures[0].toByteArray();

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            byte[] digest = messageDigest.digest(signatureBytes);

            StringBuilder builder = new StringBuilder();

            for (byte index : digest) {
                // Masking with 0xFF turns a negative byte into 0..255 before hex conversion: byte
                // -1 becomes "ff", and byte 10 becomes "a", which the zero pad below turns into
                // "0a".
                String hexString = Integer.toHexString(0xFF & index);

                if (builder.length() > 0) {
                    builder.append(":");
                }
                if (hexString.length() == 1) {
                    builder.append("0");
                }
                builder.append(hexString);
            }

            // The result is colon-separated upper-case hex; the 20 bytes of a SHA-1 digest give 40
            // hex digits and 19 colons, 59 characters in all.
            String hexsha1 = builder.toString().toUpperCase();
            return hexsha1;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getString2(Context context, int res) {
        return context.getResources().getString(res);
    }

    /**
     * returns false when the context, or the base of a context wrapper, is a finishing activity
     */
    public static boolean isActivityAlive(Context context) {

        // Only one wrapper level is unwrapped; a wrapper around a wrapper, or any context not tied
        // to an Activity, counts as alive.
        if (context instanceof Activity) {
            return !((Activity) context).isFinishing();
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();

            if (baseContext instanceof Activity) {
                return !((Activity) baseContext).isFinishing();
            }
        }

        return true;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static Task withTimeout(long timeout, TimeUnit unit,
                                    CancellationTokenSource cancellationToken){
        // The delay runs for the timeout converted to milliseconds; the continuation throws
        // TimeoutException whenever it runs, so the returned task ends faulted with that
        // exception.
        return Task.delay(unit.toMillis(timeout), cancellationToken.getToken())
                .continueWith(new Continuation() {
            @Override
            public Object then(Task task) {
                // throws the checked TimeoutException without declaring it
                throw rethrow(new TimeoutException());
            }

            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    /**
     * http:/base?x=1&y=2 -> [x=1,y=2]
     */
    public static Map<String, String> parseUrlParams(String url) {
        Map<String, String> data = new HashMap<>();
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        // Without this flag the sanitizer drops every parameter that was not registered
        // beforehand, and none are registered here.
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseUrl(url);

        // A parameter that appears twice keeps only its last value, because later pairs overwrite
        // earlier ones in the map.
        for (UrlQuerySanitizer.ParameterValuePair pair : sanitizer.getParameterList()) {
            data.put(pair.mParameter, pair.mValue);
        }

        return data;
    }
}
