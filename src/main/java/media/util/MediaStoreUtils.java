/*
 * Maps between file paths and MediaStore content URIs through the content resolver. One method
 * reads the DATA column for a given URI. The other looks up a video row by its DATA path and
 * builds the content URI from that row's _ID.
 */
package media.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public abstract class MediaStoreUtils {
    public static String getDataPath( Context context, Uri uri) {
        String path = "";
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null,    null);
            // Returns "" when the query yields no cursor or no rows. getColumnIndexOrThrow throws
            // IllegalArgumentException if the provider has no DATA column.
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndexOrThrow( MediaStore.Images.Media.DATA));
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return path;
    }
    public static Uri findVideoUri( String filePath, Context context) {
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(videoUri, new String[]{MediaStore.Video.VideoColumns._ID}, MediaStore.Video.VideoColumns.DATA + "=?", new String[]{filePath}, null);
        // Returns null when no video row has exactly this path; when several rows match, the first
        // one is used.
        if (cursor != null && cursor.moveToFirst()) {
            long eventId = cursor.getLong(0);
            return ContentUris.withAppendedId(videoUri, eventId);
        } else {
            return null;
        }
    }
}
