/*
 * Translates between file paths and MediaStore video entries through the "_data" column. One
 * method looks up a content URI for a path, and the other reads the path stored for a URI.
 */
package app.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class VideoMediaUtils {
    /**
     * Returns the content URI for the first video row whose _data equals str, built by appending
     * its _id, or null when there is no match or the cursor is null. The cursor is closed on both
     * paths.
     */
    public static Uri findVideoUri(String str, Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor query = contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" },
                "_data=?",
                new String[] { str },
                null

        );

        if (query != null && query.moveToFirst()) {
            long j = query.getLong(0);
            query.close();
            return ContentUris.withAppendedId(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    j
            );
        }
        if (query != null) {
            query.close();
        }
        return null;
    }

    /**
     * Returns the _data value of the first row, or an empty string when the cursor is null or
     * empty. The finally block closes the cursor even when getColumnIndexOrThrow throws because
     * the column is absent.
     */
    public static String getDataPath(Context context, Uri uri) {
        String str = "";
        Cursor query = context.getContentResolver().query(
                uri,
                new String[] { "_data" },
                null,
                null,
                null

        );
        try {
            if (query != null && query.moveToFirst()) {
                str = query.getString(
                        query.getColumnIndexOrThrow("_data")

                );
            }
            return str;
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }
}
