/*
 * Base for parcelable media lists that upload themselves and return attachment strings.
 */
package com.zalsabex.sdk.plugin.impl.vk.share.api

import android.os.Parcelable
import r6.p_2

sealed class VKMediaAttachments : Parcelable {
    abstract fun upload(manager: p_2): List<String>

    companion object
}
