/*
 * Wraps a bitmap in a drawable created with the app's resources, either marked circular or given a
 * fixed corner radius, so the same bitmap can back round or rounded-corner images.
 */
package com.zalsabex.sdk.helper

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.zalsabex.sdk.GameSdk
import graphics.RoundedDrawableFactory

internal fun Bitmap.toRoundedDrawable(): Drawable {
    return RoundedDrawableFactory.create(GameSdk.appContext.resources, this).also { drawable ->
        drawable.setCircular(true)
    }
}

internal fun Bitmap.toRoundedDrawableWithRadius(radius: Float): Drawable {
    return RoundedDrawableFactory.create(GameSdk.appContext.resources, this).also { drawable ->
        drawable.setCornerRadius(radius)
    }
}
