/*
 * Prepares files for sharing: write saves bytes under the share folder of the app's internal files
 * directory, and getUri turns such a file into a content URI that another app can be granted,
 * instead of a file path it could not open.
 */
package com.zalsabex.sdk.helper;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
            // The authority must match the provider declared in the manifest, and the provider's
            // paths must cover the share folder for the file to resolve.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            Logger.exception(e);
            return null;
        }
    }

    /** Writes the bytes to share/&lt;name&gt; under the app's files, which the file provider serves. */
    public static File write(Context context, String name, byte[] bytes) throws IOException {
        File dir = new File(context.getFilesDir(), "share");
        // mkdirs is tried only when the folder is absent, and a false result from it is treated as
        // failure.
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File file = new File(dir, name);
        // An existing file of the same name is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }
}
