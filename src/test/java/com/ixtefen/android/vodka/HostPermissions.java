/*
 * Grants the permission through Robolectric's application shadow, so later permission checks in
 * the same test pass as if the user had allowed them.
 */
package com.ixtefen.android.vodka;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

/** What the player does in the system's permission dialog: grants a permission to the app (for runner scripts). */
public final class HostPermissions {
    private HostPermissions() {
    }

    public static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }
}
