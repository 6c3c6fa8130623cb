/*
 * Turns a reply into a script call and queues it on the web view.
 */
package com.zalsabex.sdk.widget

import org.json.JSONObject

/**
 * An answer to a page's request: the page's callback function is called on the main thread with
 * the request's message id and the data.
 */
class JsRequest(
    private val webView: WebViewHost,
    private val callbackFunctionName: String,
    private val messageId: String
) {
    fun send(data: String) {
        // Both values are quoted as JavaScript string literals, so with a function named cb,
        // message id 7 and data {"a":1} the script is cb("7", "{\"a\":1}"); the function name goes
        // in unquoted.
        val script = "$callbackFunctionName(${JSONObject.quote(messageId)}, ${JSONObject.quote(data)})"
        webView.post { webView.evaluateJavascript(script, null) }
    }
}
