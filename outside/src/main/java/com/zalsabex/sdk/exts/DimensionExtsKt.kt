/*
 * Converts a dp value to whole pixels using the display density; for example, 10 at density 2.75
 * gives 27.5 + 0.5, which truncates to 28.
 */
package com.zalsabex.sdk.exts

import com.zalsabex.sdk.GameSdk

internal fun Number.dpToPx(): Int {
    val scale = GameSdk.appContext.resources.displayMetrics.density
    return (this.toFloat() * scale + 0.5f).toInt()
}
