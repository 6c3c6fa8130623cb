/*
 * Loads font bytes into read-only memory-mapped buffers, from either a raw resource or content
 * URIs. For a resource, createTempFontFile reserves a unique file in the cache directory,
 * copyResourceToFile streams the resource into it, mapFile maps it, and the temp file is then
 * deleted. For URIs, fetchFontBuffers maps each usable entry's URI once through mapUriFont. Most
 * failures come back as null or false rather than as thrown exceptions.
 */
package app.font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.util.Collections;

import app.provider.FontRequests;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public abstract class FontFileUtil {
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Returns null when no temp file can be created, the copy fails or mapping fails. The buffer
     * is mapped before the finally block deletes the temp file, and that delete runs on every
     * path.
     */
    public static ByteBuffer loadResourceFontBuffer(Context container, Resources res, int resourceId) {
        File cacheFile = createTempFontFile(container);
        if (cacheFile == null) {
            return null;
        }

        try {
            boolean flag = copyResourceToFile(cacheFile, res, resourceId);
            return flag ? mapFile(cacheFile) : null;
        } finally {
            cacheFile.delete();
        }
    }

    /**
     * The resource stream is closed in finally whether or not the copy succeeds. The boolean comes
     * straight from copyStreamToFile.
     */
    public static boolean copyResourceToFile(File file, Resources res, int id) {
        InputStream in = null;

        try {
            in = res.openRawResource(id);
            return copyStreamToFile(file, in);
        } finally {
            closeQuietly(in);
        }

    }

    public static boolean copyStreamToFile(File file, InputStream in) {
        // StrictMode disk writes are allowed for the copy so it can run on a thread whose policy
        // forbids them. The previous policy is restored in finally.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();

        FileOutputStream out = null;
        try {
            // Passing false truncates any existing content, so the file holds only the bytes
            // copied now.
            out = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];

            int readLen;
            while ((readLen = in.read(buffer)) != -1) {
                out.write(buffer, 0, readLen);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(out);
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }

        // The prefix combines the process and thread IDs, so different threads build different
        // names. Up to 100 numbered suffixes are tried, e.g. .font1234-5678-0, then -1, and null
        // follows if createNewFile never succeeds.
        String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        for (int i = 0; i < 100; i++) {
            File file = new File(cacheDir, prefix + i);

            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException ignored) {
            }
        }

        return null;
    }

    public static ByteBuffer mapUriFont(Context context, CancellationSignal cancellationSignal, Uri uri) {
        ContentResolver resolver = context.getContentResolver();

        // The cancellation signal is passed to the open. Try-with-resources closes the descriptor
        // and the stream once mapping ends, and the mapping covers the whole file from offset 0.
        // Any IOException, including a failed open, yields null.
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (file == null) {
                return null;
            }

            try (FileInputStream in = new FileInputStream(file.getFileDescriptor())) {
                FileChannel fileChannel = in.getChannel();
                long size = fileChannel.size();
                return fileChannel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            }
        } catch (IOException ignored) {
            return null;
        }
    }

    private static ByteBuffer mapFile(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            FileChannel channel = in.getChannel();
            long size = channel.size();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
        } catch (IOException e) {
            return null;
        }
    }

    public static Map fetchFontBuffers(Context context, FontRequests.FontEntry[] entries, CancellationSignal cancellationSignal) {
        Map map = new HashMap();

        for (FontRequests.FontEntry entry : entries) {
            // Only entries whose result code is 0 are mapped. Other entries get no key at all.
            if (entry.getResultCode() != 0) {
                continue;
            }

            Uri uri = entry.getUri();
            // A duplicate URI is mapped once. A URI whose mapping failed still gets a key with a
            // null value.
            if (map.containsKey(uri)) {
                continue;
            }

            map.put(uri, mapUriFont(context, cancellationSignal, uri));
        }

        return Collections.unmodifiableMap(map);
    }
}
