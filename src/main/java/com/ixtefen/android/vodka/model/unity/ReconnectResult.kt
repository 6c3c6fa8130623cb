/*
 * Reconnect outcome with current and maximum retry counts, both zero by default.
 */
package com.ixtefen.android.vodka.model.unity

data class ReconnectResult(
    var retryCount: Int = 0,
    var maxRetryCount: Int = 0,
) : BaseResult()
