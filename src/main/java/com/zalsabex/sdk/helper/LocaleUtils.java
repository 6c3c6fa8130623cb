/*
 * Reads the current locale either from the JVM default or from the context's configuration, whose
 * first entry is the user's top language preference, and formats a locale as language_country for
 * requests.
 */
package com.zalsabex.sdk.helper;

import android.content.Context;

import java.util.Locale;

/**
 * The device's locale and region, as the account-security and payment requests send them.
 */
public final class LocaleUtils {
    private LocaleUtils() {
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    public static Locale getDefaultLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static String getDefaultRegion() {
        return Locale.getDefault().getCountry();
    }

    /** The server's form of a locale: language and country joined by "_", e.g. "en_SG". */
    public static String format(Locale locale) {
        // A locale without a country still gets the separator, so English alone gives "en_".
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
