/*
 * The first two methods match WebView's own signatures, so a WebView subclass can implement them
 * directly.
 */
package com.zalsabex.sdk.widget

import android.webkit.ValueCallback

/**
 * The web view a JavaScript bridge answers through: scripts are evaluated on the page, and the
 * page can ask to be closed.
 */
interface WebViewHost {
    fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?)

    fun post(action: Runnable): Boolean

    fun close()
}
