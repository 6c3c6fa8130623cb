/*
 * Helpers for the VK plugin that colour text in one accent colour, turn a Uri into a Bitmap and
 * fetch the user's profile. loadBitmap downloads http and https addresses directly and sends every
 * other Uri to decodeUri, which reads through the app's content resolver. Both catch any failure,
 * log it and return null. fetchUserInfo runs UserInfoRequest through i_2.j on a background thread
 * and hands the result to the callback on the UI thread.
 */
package com.zalsabex.sdk.plugin.impl.vk

import H5.i_2
import bolts.Task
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
import com.zalsabex.sdk.GameSdk
import com.zalsabex.sdk.helper.Logger
import com.zalsabex.sdk.plugin.PluginResultCallback
import com.zalsabex.sdk.plugin.impl.vk.share.api.UserInfoRequest
import app.user.profile.UserProfile
import java.net.URL

internal fun getAccentColor() = Color.parseColor("#0077FF")

/**
 * The span covers the whole string, from 0 to its length, in the same colour that getAccentColor
 * returns.
 */
internal fun String.highlight(): SpannableString = SpannableString(this)
    .apply { setSpan(ForegroundColorSpan(Color.parseColor("#0077FF")), 0, this@highlight.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE) }

internal fun decodeUri(uri: Uri): Bitmap? {
    val contentResolver = GameSdk.getAppContext().contentResolver

    return runCatching {
        // ImageDecoder exists only from API 28 (P), so older devices take the MediaStore path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, uri))
        } else {
            MediaStore.Images.Media.getBitmap(contentResolver, uri)
        }
    }.onFailure {
        Logger.i("decode uri to bitmap failed, $uri")
    }.getOrNull()
}

internal fun loadBitmap(uri: Uri): Bitmap? {
    val url = uri.toString()
    if (URLUtil.isNetworkUrl(url)) {
        return runCatching {
            URL(url).openStream().use { stream -> BitmapFactory.decodeStream(stream) }
        }.onFailure {
            Logger.i("failed to load $uri")
        }.getOrNull()
    }
    return decodeUri(uri)
}

internal fun fetchUserInfo(onSuccess: PluginResultCallback) {
    Task
        .callInBackground<UserProfile?> callable@{
            return@callable loadUser()
        }
        .continueWith({ task ->
            deliverUser(onSuccess, task)
        }, Task.UI_THREAD_EXECUTOR)
}

private fun loadUser(): UserProfile = i_2.j(UserInfoRequest())

/**
 * If the task faulted or the result is null, nothing is called, so the callback hears only of
 * success.
 */
private fun deliverUser(onSuccess: PluginResultCallback, task: Task<UserProfile?>) {
    if (!task.isFaulted) {
        task.result?.let { onSuccess.onPluginResult(it) }
    }
}
