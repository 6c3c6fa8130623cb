package com.zalsabex.sdk.helper;

import android.content.Context;

import java.util.Locale;

public class LocaleUtils {
    public static Locale getDefaultLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /** The server's form of a locale: language and country joined by "_", e.g. "en_SG". */
    public static String format(Locale locale) {
        return locale.getLanguage() + "_" + locale.getCountry();
    }
}
