/*
 * Registers a JsBridge on a WebView, so page scripts can reach it under the bridge's own name.
 */
package com.zalsabex.sdk.exts

import android.webkit.WebView
import com.zalsabex.sdk.widget.JsBridge

internal fun WebView.addJsBridge(jsInterface: JsBridge): Unit {
    addJavascriptInterface(jsInterface, jsInterface.name)
}
