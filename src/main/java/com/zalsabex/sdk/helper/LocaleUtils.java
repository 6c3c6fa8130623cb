package com.zalsabex.sdk.helper;

import java.util.Locale;

/**
 * The device's locale and region.
 */
public final class LocaleUtils {
    private LocaleUtils() {
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    public static String getRegion() {
        return getLocale().getCountry();
    }
}
