package com.zalsabex.sdk.helper;

import java.util.Locale;

/**
 * The device's locale and region, as the account-security requests send them.
 */
public final class LocaleUtils {
    private LocaleUtils() {
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public static String getDefaultRegion() {
        return Locale.getDefault().getCountry();
    }

    /** Language and country joined by "_", e.g. "en_US". */
    public static String toLocaleString(Locale locale) {
        return locale.toString();
    }
}
