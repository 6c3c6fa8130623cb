/*
 * Keeps an insertion-ordered map from row id to file path. It is filled both by add, for files a
 * test places itself, and by insert, which also lets the content resolver open the new row's file
 * for writing. query and delete find rows either by the path in args[0] or by the id at the end of
 * the Uri. A single counter gives ids to both ways in, so ids start at 1 and are never reused.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Shadows;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The device's media store (authority "media"), which Robolectric has none of: one table of _id and _data. */
public class MediaStoreStandIn extends ContentProvider {
    private final Map<Long, String> rows = new LinkedHashMap<>();
    private long nextId = 1;

    /** A file the media scanner has seen; returns its content Uri. */
    public Uri add(String path) {
        rows.put(nextId, path);
        // Always returns a video external-content Uri, whatever kind of file was added.
        return ContentUris.withAppendedId(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, nextId++);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map.Entry<Long, String> row : rows.entrySet()) {
            // When args are given, only args[0] is compared with the stored path and the selection
            // text is ignored. Without args, the Uri's last segment must equal the id.
            if (args != null ? row.getValue().equals(args[0]) : isRow(uri, row.getKey())) {
                Object[] values = new Object[projection.length];
                // Any column other than _id gets the path. For example, the projection {"_id",
                // "_data"} gives the row {1, "/sdcard/x.mp4"}.
                for (int i = 0; i < projection.length; i++) values[i] = projection[i].equals("_id") ? row.getKey() : row.getValue();
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    private static boolean isRow(Uri uri, long id) {
        return uri.getLastPathSegment().equals(String.valueOf(id));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // For example, relative_path "Movies/App" and _display_name "clip" give <external
        // storage>/Movies/App/clip.mp4. The extension is always .mp4.
        File file = new File(Environment.getExternalStorageDirectory(), values.getAsString("relative_path") + "/" + values.getAsString("_display_name") + ".mp4");
        rows.put(nextId, file.getAbsolutePath());
        Uri row = ContentUris.withAppendedId(uri, nextId++);
        // the new entry's file, opened for writing (a ParcelFileDescriptor does not close under Java 17)
        Shadows.shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
            file.getParentFile().mkdirs();
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Reports one row changed, but nothing is stored.
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = 0;
        // Removing through the iterator lets rows be deleted while the map is being walked.
        for (Iterator<Map.Entry<Long, String>> it = rows.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Long, String> row = it.next();
            if (args != null ? row.getValue().equals(args[0]) : isRow(uri, row.getKey())) {
                // The file goes as well, and a file that is already missing does not stop the row
                // from being removed.
                new File(row.getValue()).delete();
                it.remove();
                count++;
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "video/mp4";
    }
}
