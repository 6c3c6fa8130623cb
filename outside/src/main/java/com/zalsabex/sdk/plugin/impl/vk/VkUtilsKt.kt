/*
 * Helpers for the VK plugin: a fixed link color and a way to paint a whole string in it, turning
 * an image Uri into a Bitmap, and fetching a UserInfo through GetUserInfoRequest. fetchUserInfo
 * runs requestUserInfo on a background thread and passes the finished task to onUserInfoResult on
 * the UI thread.
 */
package com.zalsabex.sdk.plugin.impl.vk

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.webkit.URLUtil
import com.zalsabex.sdk.SdkFacade
import com.zalsabex.sdk.helper.Logger
import com.zalsabex.sdk.plugin.PluginCallback
import com.zalsabex.sdk.plugin.impl.vk.share.api.GetUserInfoRequest
import com.vk.id.vksdksupport.withVKIDToken
import bolts.Task
import r6.i_2
import u1.UserInfo
import java.io.InputStream
import java.net.URL

val linkColor: Int
    get() {
        // The hex value is parsed on every read, and colorize parses the same value separately, so
        // changing the color means editing both places.
        return Color.parseColor("#0077FF")
    }

fun String.colorize(): SpannableString {
    val color = Color.parseColor("#0077FF")
    val colorized = SpannableString(this)
    // The span runs from 0 to length, covering the whole string. With SPAN_INCLUSIVE_EXCLUSIVE,
    // text inserted later at the start takes the color, but text appended at the end does not.
    colorized.setSpan(
        ForegroundColorSpan(color),
        0,
        this.length,
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
    )
    return colorized
}

fun decodeContentUri(uri: Uri): Bitmap? {
    val resolver = SdkFacade.getAppContext().contentResolver
    // Any exception from either decoder is logged and becomes null, so callers check for null
    // instead of catching.
    return runCatching {
        // API 28 and later use ImageDecoder, and older versions fall back to the deprecated
        // MediaStore call.
        if (Build.VERSION.SDK_INT >= 28) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri))
        } else {
            @Suppress("DEPRECATION")
            MediaStore.Images.Media.getBitmap(resolver, uri)
        }
    }.onFailure {
        Logger.i("decode uri to bitmap failed, $uri")
    }.getOrNull()
}

private fun loadBitmap(uri: Uri): Bitmap? {
    val u = uri.toString()
    // Only http and https strings count as network URLs. Content, file and any other Uris go to
    // decodeContentUri.
    return when (URLUtil.isNetworkUrl(u)) {
        true -> runCatching {
            var connection: InputStream? = null
            try {
                connection = URL(u).openStream()
                BitmapFactory.decodeStream(connection)
            } finally {
                // The stream is closed in finally, so it is released whether decoding succeeds or
                // throws, and the throw still reaches runCatching.
                connection?.close()
            }
        }.onFailure {
            Logger.i("failed to load $uri")
        }.getOrNull()
        else -> decodeContentUri(uri)
    }
}

fun fetchUserInfo(onSuccess: PluginCallback) {
    // An exception in requestUserInfo faults the task instead of escaping.
    Task.callInBackground(::requestUserInfo).continueWith({ task ->
        onUserInfoResult(task, onSuccess)
    }, Task.UI_THREAD_EXECUTOR)
}

private fun requestUserInfo(): UserInfo = i_2.j(GetUserInfoRequest().withVKIDToken()) as UserInfo

/**
 * onSuccess runs only when task.isFaulted is false and task.result is non-null. Otherwise the callback is
 * never called.
 */
private fun onUserInfoResult(task: Task<UserInfo>, onSuccess: PluginCallback) {
    if (!task.isFaulted) {
        task.result?.let(onSuccess::onPluginResult)
    }
}
