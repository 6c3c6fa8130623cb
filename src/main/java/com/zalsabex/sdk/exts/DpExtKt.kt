/*
 * Converts a number to whole pixels with the app's display density, rounding half up.
 */
package com.zalsabex.sdk.exts

import com.zalsabex.sdk.SdkFacade

fun Number.toPx(): Int =
    (this.toFloat() * SdkFacade.getAppContext().resources.displayMetrics.density + 0.5f).toInt()
