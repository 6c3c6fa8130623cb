/*
 * Checks AccountUtils against the test application's manifest and package manager. Values that are
 * present are read, and missing values or a null context fall back to null, 0 or false. Installed
 * packages are told apart from absent ones.
 */
package com.zalsabex.sdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountUtilsTest {

    @Test
    public void manifestValuesAreRead() {
        Context context = RuntimeEnvironment.getApplication();
        // The app id is written as a number in the manifest and read back as its digits.
        assertEquals("10001", AccountUtils.resolveAppId(context));
        // The same app id, read as an int.
        assertEquals(10001, AccountUtils.getAppId(context));
        assertEquals("local-app-key", AccountUtils.getAppKeyFromManifest(context));
        assertTrue(AccountUtils.isPlayGamesAppIdValid(context));
    }

    @Test
    public void missingValuesFallBack() {
        Context context = RuntimeEnvironment.getApplication();
        // An absent meta-data key gives null rather than throwing.
        assertNull(AccountUtils.readMetaData(context, "com.zalsabex.sdk.Absent"));
        assertNull(AccountUtils.resolveAppId(null));
        assertEquals(0, AccountUtils.getAppId(null));
        assertFalse(AccountUtils.isPlayGamesAppIdValid(null));
        assertNull(AccountUtils.getVersionCode(null));
    }

    @Test
    public void packagesAreLookedUp() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(AccountUtils.isAppInstalled(context.getPackageName(), context));
        // A package that was never installed is reported absent, with an installed version of 0.
        assertFalse(AccountUtils.isAppInstalled("com.facebook.katana", context));
        assertEquals(0, AccountUtils.getInstalledVersion(context, "com.facebook.katana"));
    }
}
