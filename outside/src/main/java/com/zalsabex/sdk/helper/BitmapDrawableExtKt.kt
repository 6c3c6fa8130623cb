package com.zalsabex.sdk.helper

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.zalsabex.sdk.SdkFacade

internal fun Bitmap.toRoundedDrawable(): Drawable {
    // Resources come from the app context, not from a calling activity.
    return N.d_2.a(SdkFacade.getAppContext().resources, this).apply {
        e(true)
    }
}

internal fun Bitmap.toRoundedDrawableWithRadius(radius: Float): Drawable {
    return N.d_2.a(SdkFacade.getAppContext().resources, this).apply {
        f(radius)
    }
}
