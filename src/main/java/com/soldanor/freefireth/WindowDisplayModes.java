/*
 * Sets a window's preferred display mode by storing the given id in its layout attributes.
 */
package com.soldanor.freefireth;

import android.view.WindowManager;

public final class WindowDisplayModes {
	public static void setPreferredDisplayModeId(WindowManager.LayoutParams attributes, int preferredDisplayModeId) {
		attributes.preferredDisplayModeId = preferredDisplayModeId;
	}
}
