package com.zalsabex.sdk.helper;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Content URIs for files shared with other apps, through the app's file provider (authority
 * &lt;package&gt;.fileprovider).
 */
public final class ShareFileHelper {
    private ShareFileHelper() {
    }

    /** Null when the file lies outside the provider's paths or no provider is declared. */
    public static Uri getUri(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            Logger.exception(e);
            return null;
        }
    }
}
