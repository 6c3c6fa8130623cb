/*
 * Wraps a bitmap in a RoundedBitmapDrawable built against the app's resources from SdkFacade. The
 * drawable is either clipped to a circle or given a fixed corner radius in pixels.
 */
package com.zalsabex.sdk.helper

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.zalsabex.sdk.SdkFacade

internal fun Bitmap.toRoundedDrawable(): Drawable {
    return androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(SdkFacade.getAppContext().resources, this).apply {
        setCircular(true)
    }
}

internal fun Bitmap.toRoundedDrawableWithRadius(radius: Float): Drawable {
    return androidx.core.graphics.drawable.RoundedBitmapDrawableFactory.create(SdkFacade.getAppContext().resources, this).apply {
        setCornerRadius(radius)
    }
}
