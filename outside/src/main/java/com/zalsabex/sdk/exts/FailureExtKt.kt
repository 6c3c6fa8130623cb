package com.zalsabex.sdk.exts

import com.ixtefen.pay.android.ErrorCode2
import result.SdkResult

/**
 * Lets an error code read as the receiver: code.toFailure(message).
 */
fun ErrorCode2.toFailure(message: String): SdkResult.Failure = SdkResult.failure(this, message)
