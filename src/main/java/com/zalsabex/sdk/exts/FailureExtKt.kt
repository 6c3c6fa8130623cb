/*
 * Wraps an error code and message into a failed PluginResult.
 */
package com.zalsabex.sdk.exts

import com.ixtefen.pay.android.ErrorCode2
import plugin.PluginResult

fun ErrorCode2.toFailure(message: String): PluginResult = PluginResult.failure(this, message)
