/*
 * Runs image operations against the Android media store for an app hosted by UnityPlayer: delete,
 * existence check, load into a cache PNG, metadata query and save. Each public request method
 * queues a task on one shared executor and returns at once. Each task gets its ContentResolver
 * from UnityPlayer.currentActivity and, when done, reports to the single static callback. Images
 * are named by content-URI strings, the same form that saveImageToAlbum returns. Results arrive on
 * the executor's thread, not on the caller's thread. The callback is read when a task finishes, so
 * it must be set before that point; if it is null, the result is dropped.
 */
package com.ixtefen.opsysext.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaMgr {
    private static final String LOG_TAG = "MediaMgr";

    /**
     * Shared by every task and written by setCallback; each task copies it into a local before the
     * null check, so the check and the call see the same object.
     */
    private static IMediaMgrCallback _Callback;
    /**
     * With zero core threads and an unbounded queue, ThreadPoolExecutor adds a worker only when
     * none is running. Requests are therefore normally handled one after another in submission
     * order. An idle worker exits after 10 seconds.
     */
    private static ThreadPoolExecutor _Executor = new ThreadPoolExecutor(0, 4, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    public static void setCallback(IMediaMgrCallback callback) {
        // Replaces any earlier callback; passing null stops delivery of all later results.
        _Callback = callback;
    }

    /**
     * Deletes the row behind the URI with no selection filter. The result is true only when at
     * least one row was removed: a count of 1 gives true, 0 gives false with an empty status. On
     * an exception the status is the exception's message, which can be null.
     */
    public static void deleteImageFromAlbum(long callbackId, String identifier) {
        _Executor.execute(() ->
        {
            boolean result = false;
            String outDetailedStatus = "";

            try {
                Context context = UnityPlayer.currentActivity;
                if (context != null) {
                    int deleteCount = context.getContentResolver().delete(Uri.parse(identifier), null, null);
                    result = deleteCount > 0;
                } else
                    outDetailedStatus = "UnityPlayer.currentActivity is null";
            } catch (Exception e) {
                outDetailedStatus = e.getMessage();
            }

            IMediaMgrCallback callback = _Callback;
            if (callback != null)
                callback.onDeleteImageFromAlbumResult(callbackId, identifier, result, outDetailedStatus);
        });
    }

    public static void isImageInAlbum(long callbackId, String identifier) {
        _Executor.execute(() ->
        {
            boolean outFileExists = false;
            String outDetailedStatus = "";

            try {
                Context context = UnityPlayer.currentActivity;
                if (context != null) {
                    // All columns are requested, but existence depends only on whether the cursor
                    // has a first row. A null cursor reports false with an empty status, the same
                    // as an image that is not found.
                    Cursor cursor = context.getContentResolver().query(Uri.parse(identifier), null, null, null, null);
                    if (cursor != null) {
                        outFileExists = cursor.moveToFirst();
                        cursor.close();
                    }
                } else
                    outDetailedStatus = "UnityPlayer.currentActivity is null";
            } catch (Exception e) {
                outDetailedStatus = e.getMessage();
            }

            IMediaMgrCallback callback = _Callback;
            if (callback != null)
                callback.onIsImageInAlbumResult(callbackId, identifier, outFileExists, outDetailedStatus);
        });
    }

    /**
     * Decodes the image and re-encodes it as PNG into the app cache directory under a random UUID
     * name. Loading the same image twice therefore makes two separate files. The caller gets the
     * absolute path, and this code does not remove the file afterwards.
     */
    public static void loadImageFromAlbum(long callbackId, String identifier) {
        _Executor.execute(() ->
        {
            String filepath = null;
            String outDetailedStatus = "";

            try {
                Context context = UnityPlayer.currentActivity;
                if (context != null) {
                    InputStream stream = context.getContentResolver().openInputStream(Uri.parse(identifier));
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();

                    // A null bitmap means the stream could not be decoded; the path stays null.
                    if (bitmap != null) {
                        String key = UUID.randomUUID().toString();
                        File dir = UnityPlayer.currentActivity.getCacheDir();
                        File file = new File(dir, key + ".png");
                        FileOutputStream outStream = new FileOutputStream(file);
                        // PNG is lossless, so the quality value 100 does not change the output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                        outStream.flush();
                        outStream.close();
                        // Set only after the file is written and closed, so a failure at any
                        // earlier step reports a null path.
                        filepath = file.getAbsolutePath();
                    } else
                        outDetailedStatus = "InputStream is null";
                } else
                    outDetailedStatus = "UnityPlayer.currentActivity is null";
            } catch (Exception e) {
                outDetailedStatus = e.getMessage();
            }

            IMediaMgrCallback callback = _Callback;
            if (callback != null)
                callback.onLoadImageFromAlbumResult(callbackId, identifier, filepath, outDetailedStatus);
        });
    }

    /**
     * Returns defaultValue when the cursor or column name is null, or when getColumnIndex gives -1
     * because the row lacks that column. For example, a provider without DATE_ADDED yields -1
     * here.
     */
    private static long cursorGetLong_Safe(Cursor cursor, String columnName, long defaultValue) {
        if (cursor == null) {
            return defaultValue;
        }

        if (columnName == null) {
            return defaultValue;
        }

        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex < 0) {
            return defaultValue;
        }

        return cursor.getLong(columnIndex);
    }

    /**
     * The string counterpart of cursorGetLong_Safe: each missing input or column yields "".
     */
    private static String cursorGetString_Safe(Cursor cursor, String columnName) {
        if (cursor == null) {
            return "";
        }

        if (columnName == null) {
            return "";
        }

        int columnIndex = cursor.getColumnIndex(columnName);
        if (columnIndex < 0) {
            return "";
        }

        return cursor.getString(columnIndex);
    }

    /**
     * Builds six arrays of the same length as identifiers, so slot i always belongs to
     * identifiers[i]. Each slot starts at "" or -1, and a slot that cannot be read keeps those
     * values. A null identifiers array instead reports a count of 0, null arrays and a status
     * message. In every other case the overall status is "".
     */
    public static void queryImagesInAlbum(long callbackId, String[] identifiers) {
        _Executor.execute(() ->
        {
            if (identifiers == null) {
                IMediaMgrCallback callback = _Callback;
                if (callback != null)
                    callback.onQueryImagesInAlbumResult(callbackId, "identifiers is null", 0, null, null, null, null, null, null);
                return;
            }

            String[] outDisplayNames = new String[identifiers.length];
            long[] outSizes = new long[identifiers.length];
            long[] outDateAdded = new long[identifiers.length];
            long[] outDateModified = new long[identifiers.length];
            String[] outMimeTypes = new String[identifiers.length];
            String[] outDescriptions = new String[identifiers.length];

            for (int i = 0; i < identifiers.length; i++) {
                outDisplayNames[i] = "";
                outSizes[i] = -1;
                outDateAdded[i] = -1;
                outDateModified[i] = -1;
                outMimeTypes[i] = "";
                outDescriptions[i] = "";

                try {
                    Uri uri = Uri.parse(identifiers[i]);
                    // Any exception for one identifier, including a null activity, is logged. That
                    // slot keeps its defaults, and the loop moves on to the next identifier.
                    Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(uri, null, null, null, null);

                    // Only the first row is read, one row per identifier.
                    if (cursor != null && cursor.moveToFirst()) {
                        outDisplayNames[i] = cursorGetString_Safe(cursor, MediaStore.MediaColumns.DISPLAY_NAME);                        //_DISPLAY_NAME
                        outSizes[i] = cursorGetLong_Safe(cursor, MediaStore.MediaColumns.SIZE, -1);                                     //_SIZE
                        outDateAdded[i] = cursorGetLong_Safe(cursor, MediaStore.MediaColumns.DATE_ADDED, -1);                           //DATE_ADDED
                        outDateModified[i] = cursorGetLong_Safe(cursor, MediaStore.MediaColumns.DATE_MODIFIED, -1);                     //DATE_MODIFIED
                        outMimeTypes[i] = cursorGetString_Safe(cursor, MediaStore.MediaColumns.MIME_TYPE);                              //MIME_TYPE
                        // "description" is a raw column name; providers without it give "".
                        outDescriptions[i] = cursorGetString_Safe(cursor, "description");                                             //DESCRIPTION

                        // Dates are stored in seconds; convert to milliseconds
                        if (outDateAdded[i] > 0)
                            outDateAdded[i] *= 1000;

                        // Seconds become milliseconds, e.g. 1500 becomes 1500000. Values of 0 or
                        // less, including the -1 default, are left as they are so that -1 still
                        // marks a missing date.
                        if (outDateModified[i] > 0)
                            outDateModified[i] *= 1000;

                        cursor.close();
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG, "queryImagesInAlbum: " + identifiers[i], e);
                }
            }

            IMediaMgrCallback callback = _Callback;
            if (callback != null)
                callback.onQueryImagesInAlbumResult(callbackId, "", identifiers.length, outDisplayNames, outSizes, outDateAdded, outDateModified, outMimeTypes, outDescriptions);
        });
    }

    /**
     * Chooses the storage path by API level. On Q and above it inserts a row with the display
     * name, a PNG MIME type and a relative path under DCIM, then writes the bytes exactly as
     * given; the description is not stored on this path. Below Q it decodes the bytes to a Bitmap
     * and calls insertImage, which stores both the title and the description. If there is no
     * activity, the task logs a warning and returns without any callback for this request.
     */
    public static void saveImageToAlbum(long callbackId, byte[] data, String displayName, String description) {
        _Executor.execute(() ->
        {
            String outIdentifier = "";
            String outDetailedStatus = "";
            try {
                if (UnityPlayer.currentActivity != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        ContentResolver resolver = UnityPlayer.currentActivity.getContentResolver();
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/FreeFire");

                        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        OutputStream stream = resolver.openOutputStream(uri);
                        stream.write(data);
                        stream.flush();
                        stream.close();

                        // The content-URI string that the other methods take as an identifier.
                        outIdentifier = uri.toString();
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        outIdentifier = MediaStore.Images.Media.insertImage(UnityPlayer.currentActivity.getContentResolver(),
                                                                            bitmap,
                                                                            displayName,
                                                                            description);
                        // insertImage signals failure by returning null; this is turned into an
                        // empty identifier with a status message.
                        if (outIdentifier == null) {
                            outIdentifier = "";
                            outDetailedStatus = "insertImage returned null";
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "saveImageToAlbum: UnityPlayer.currentActivity is null!!!");
                    return;
                }
            } catch (Exception e) {
                outDetailedStatus = e.getMessage();
                // Cleared so that every failure reports an empty identifier.
                outIdentifier = "";
            }

            IMediaMgrCallback callback = _Callback;
            if (callback != null)
                callback.onSaveImageToAlbumResult(callbackId, outIdentifier, outDetailedStatus);
        });
    }
}
