/*
 * Registers a JavascriptBridge with a WebView under the bridge's own name, and builds a UTF-8
 * URL-encoded query string from a map. An empty map gives an empty string.
 */
package com.zalsabex.sdk.exts

import android.webkit.WebView
import com.zalsabex.sdk.widget.JavascriptBridge
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

fun WebView.addJsInterface(jsInterface: JavascriptBridge) {
    addJavascriptInterface(jsInterface, jsInterface.name)
}

fun Map<String, String>.toQueryString(): String {
    val charset = StandardCharsets.UTF_8.name()
    return this.entries.joinToString("&") {
        URLEncoder.encode(it.key, charset) + "=" + URLEncoder.encode(it.value, charset)
    }
}
