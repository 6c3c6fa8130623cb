/*
 * The name is the JavaScript global that JsBridgeRegistry binds the bridge to.
 */
package com.zalsabex.sdk.widget

/**
 * An object whose @JavascriptInterface methods the page reaches under [name].
 */
interface JavascriptBridge {
    val name: String
}
