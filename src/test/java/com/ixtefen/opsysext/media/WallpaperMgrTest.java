/*
 * Checks that WallpaperMgr hands a wallpaper request to a WorkManager worker and reports how it
 * ended through the registered callback. The callback turns each report into text in a blocking
 * queue. next() runs the Robolectric main looper between polls, because the worker's report only
 * arrives after the work posted there has run. setUp must launch the host activity and initialize
 * WorkManager before any request is made, and tearDown clears the static callback so no test sees
 * another test's callback.
 */
package com.ixtefen.opsysext.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import host.UnityHost;
import host.UnityProxy;

@RunWith(RobolectricTestRunner.class)
public class WallpaperMgrTest {
    /**
     * Filled by the callback in the form "id resource [errorMsg]", so one string carries the whole
     * report; a blocking queue lets next() wait with a timeout.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = UnityHost.launch();
        UnityProxy.initializeWorkManager(activity.getApplication());
    }

    @After
    public void tearDown() {
        WallpaperMgr.setCallback(null);
    }

    /** The worker's result, while the main looper runs what WorkManager posts to it. */
    private String next() throws InterruptedException {
        // At most 500 rounds of a 10 ms poll, roughly five seconds plus looper time, before null
        // is returned.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String result = results.poll(10, TimeUnit.MILLISECONDS);
            if (result != null) return result;
        }
        return null;
    }

    @Test
    public void aWallpaperFromAFileIsSetByTheWorker() throws InterruptedException {
        // This request must come before setCallback, since the refusal is only given while no
        // callback is registered.
        assertEquals("no callback", WallpaperMgr.setWallpaper(1, "examples/wallpaper.png", WallpaperManager.FLAG_SYSTEM));
        WallpaperMgr.setCallback((id, resource, errorMsg) -> results.add(id + " " + resource + " [" + errorMsg + "]"));

        assertTrue(WallpaperMgr.isSupported());
        assertEquals("", WallpaperMgr.setWallpaper(1, "examples/wallpaper.png", WallpaperManager.FLAG_SYSTEM));
        assertEquals("1 examples/wallpaper.png []", next());
        assertNotNull(shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM));

        // Target 4 is refused at once, so no worker runs for id 2 and the next queued report is id
        // 3's.
        assertEquals("invalid parameter: target = 4", WallpaperMgr.setWallpaper(2, "examples/wallpaper.png", 4));
        assertEquals("", WallpaperMgr.setWallpaper(3, "examples/none.png", WallpaperManager.FLAG_LOCK));
        String missing = next();
        // A missing file still reaches the callback, but with error text between the brackets.
        assertTrue(missing, missing.startsWith("3 examples/none.png [") && !missing.endsWith("[]"));
    }
}
