/*
 * Exercises MediaMgr's album calls, whose results arrive through a callback rather than as return
 * values. setUp installs a callback that pushes each result as an Object array into a blocking
 * queue, and next() takes them in order with a timeout, so every call is followed by next() before
 * the next call. Each result carries the id passed with its request, and an empty status string
 * goes with success.
 */
package com.ixtefen.opsysext.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class MediaMgrTest {
    /**
     * A content URI where the tests expect to find no image.
     */
    private static final String MISSING = "content://media/external/images/media/999";
    /**
     * Filled from the callback, possibly on another thread, so a thread-safe blocking queue is
     * used.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() {
        UnityHost.launch();
        MediaMgr.setCallback(new IMediaMgrCallback() {
            @Override public void onDeleteImageFromAlbumResult(long id, String identifier, boolean result, String status) {
                // Each array keeps the id and the fields the tests check, in the callback's order.
                // The identifier is dropped everywhere except on save.
                results.add(new Object[]{id, result, status});
            }
            @Override public void onIsImageInAlbumResult(long id, String identifier, boolean exists, String status) {
                results.add(new Object[]{id, exists, status});
            }
            @Override public void onLoadImageFromAlbumResult(long id, String identifier, String filepath, String status) {
                results.add(new Object[]{id, filepath, status});
            }
            // Byte-buffer loads are not recorded; only the file-path form is checked.
            @Override public void onLoadImageFromAlbumResult(long id, String identifier, byte[] buffer, String status) {
            }
            @Override public void onQueryImagesInAlbumResult(long id, String status, int count, String[] names, long[] sizes,
                                                             long[] added, long[] modified, String[] mimeTypes, String[] descriptions) {
                // Arrays.toString turns the name and type arrays into comparable strings, and a
                // null array becomes "null".
                results.add(new Object[]{id, status, count, Arrays.toString(names), Arrays.toString(mimeTypes)});
            }
            @Override public void onSaveImageToAlbumResult(long id, String identifier, String status) {
                results.add(new Object[]{id, identifier, status});
            }
        });
    }

    @After
    public void tearDown() {
        // The callback is static on MediaMgr, so clearing it keeps it from outliving this test.
        MediaMgr.setCallback(null);
    }

    private Object[] next() throws InterruptedException {
        // Waits at most 5 s, so a missing callback fails the test instead of hanging.
        Object[] result = results.poll(5, TimeUnit.SECONDS);
        if (result == null) throw new AssertionError("no callback");
        return result;
    }

    @Test
    public void anImageSavedToTheAlbumIsFoundLoadedAndDeleted() throws InterruptedException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 blank bitmap compressed to PNG supplies real image bytes to save.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MediaMgr.saveImageToAlbum(1, png.toByteArray(), "shot.png", "a shot");
        Object[] saved = next();
        assertEquals("", saved[2]);
        // On save, the identifier slot holds the new content URI that every later call uses.
        String uri = (String) saved[1];
        assertTrue(uri.startsWith("content://media/"));

        MediaMgr.isImageInAlbum(2, uri);
        assertArrayEquals(new Object[]{2L, true, ""}, next());
        MediaMgr.queryImagesInAlbum(3, new String[]{uri});
        // Querying one URI gives count 1 with its display name and the PNG mime type.
        assertArrayEquals(new Object[]{3L, "", 1, "[shot.png]", "[image/png]"}, next());
        MediaMgr.loadImageFromAlbum(4, uri);
        Object[] loaded = next();
        assertEquals("", loaded[2]);
        // A load is reported as the path of a file written to disk.
        assertTrue(new File((String) loaded[1]).isFile());
        MediaMgr.deleteImageFromAlbum(5, uri);
        assertArrayEquals(new Object[]{5L, true, ""}, next());
        MediaMgr.isImageInAlbum(6, uri);
        // After deletion the same URI is no longer found, and the status is still empty.
        assertArrayEquals(new Object[]{6L, false, ""}, next());
    }

    @Test
    public void aMissingImageIsNotFoundNotLoadedNotDeleted() throws InterruptedException {
        MediaMgr.isImageInAlbum(1, MISSING);
        // For the existence check a missing image is not an error: false with an empty status.
        assertArrayEquals(new Object[]{1L, false, ""}, next());
        MediaMgr.loadImageFromAlbum(2, MISSING);
        Object[] loaded = next();
        assertNull(loaded[1]);
        // Loading a missing image gives no path and a non-empty status; deleting it likewise gives
        // false with a non-empty status.
        assertNotEquals("", loaded[2]);
        MediaMgr.deleteImageFromAlbum(3, MISSING);
        Object[] deleted = next();
        assertEquals(false, deleted[1]);
        assertNotEquals("", deleted[2]);
        MediaMgr.queryImagesInAlbum(4, null);
        // A null identifier array is reported with the status "identifiers is null", count 0 and
        // null arrays.
        assertArrayEquals(new Object[]{4L, "identifiers is null", 0, "null", "null"}, next());
    }
}
