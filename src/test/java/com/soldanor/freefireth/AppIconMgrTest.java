/*
 * Checks switching the launcher icon between activity aliases. setUp launches the host, starts
 * WorkManager on the main activity's context and calls init(false). state reads one alias's
 * enabled setting from the package manager. One test switches at once; the other schedules a
 * switch through WorkManager and moves both clocks forward, so the switch runs or, once
 * unscheduled, does not.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import host.UnityHost;
import host.UnityProxy;

@RunWith(RobolectricTestRunner.class)
public class AppIconMgrTest {
    private PackageManager pm;

    @Before
    public void setUp() {
        UnityHost.launch();
        UnityProxy.initializeWorkManager(FFAPI.MainActivity.getApplicationContext());
        pm = FFAPI.MainActivity.getPackageManager();
        AppIconMgr.init(false);
    }

    private int state(String name) {
        // The aliases belong to the app's package but are named in the com.soldanor.freefireth
        // namespace, so the ComponentName needs both names.
        return pm.getComponentEnabledSetting(new ComponentName("com.soldanor.freefireadv", "com.soldanor.freefireth." + name));
    }

    @Test
    public void changeNowSwapsTheAliases() {
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("LauncherActivity"));
        assertTrue(AppIconMgr.changeAppIcon("app_icon_alt"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("app_icon_alt"));
        // The previous alias goes back to its manifest default instead of being disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("FFMainLauncher"));
        assertEquals("app_icon_alt", AppIconMgr.getCurrentAppIconName());
    }

    @Test
    public void changeAtATimeRunsThroughWorkManagerUnlessUnscheduled() throws InterruptedException {
        AppIconMgr.changeAppIconAt("app_icon_alt", System.currentTimeMillis() + 300);
        AppIconMgr.unscheduleAllPendingChanges();
        pass(500);
        // An empty name means no switch has happened, so the cancelled change left nothing behind.
        assertEquals("", AppIconMgr.getCurrentAppIconName());

        AppIconMgr.changeAppIconAt("app_icon_alt", System.currentTimeMillis() + 300);
        assertEquals("", AppIconMgr.getCurrentAppIconName());
        // Waiting 500 ms carries both clocks past the 300 ms deadline.
        pass(500);
        assertEquals("app_icon_alt", AppIconMgr.getCurrentAppIconName());
    }

    /** WorkManager reads the wall clock and waits on the main looper: both move on. */
    private static void pass(long ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
