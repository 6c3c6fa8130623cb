package com.zalsabex.sdk.registration

import android.webkit.JavascriptInterface
import com.zalsabex.sdk.widget.JavascriptBridge
import com.zalsabex.sdk.widget.JsRequest
import com.zalsabex.sdk.widget.WebViewHost
import bolts.Task

/**
 * JavaScript bridge for the registration form WebView.
 *
 * Methods:
 * - [getRequirement]: returns the user requirement JSON
 * - [onExit]: called when the web dialog finishes, reports the result and closes the WebView
 */
class RegistrationFormJsBridge(
    private val webView: WebViewHost,
    private val requirementJson: String,
    private val callback: (RegistrationFormWebDialog.UserInteractionResult) -> Unit
) : JavascriptBridge {

    override val name: String = "msdkRegistrationForm"

    @JavascriptInterface
    fun getRequirement(messageId: String, callbackFunctionName: String) {
        // The page passes its own message id and callback name, so this reply can be matched to
        // the request that asked for it.
        JsRequest(webView, callbackFunctionName, messageId).send(requirementJson)
    }

    @JavascriptInterface
    fun onExit(success: Boolean, cancel: Boolean, errorMsg: String) {
        val result = RegistrationFormWebDialog.UserInteractionResult(success, cancel, errorMsg)
        // The callback runs before the WebView closes, so the result is reported first. Both run
        // on the background executor rather than the thread that called into the JavaScript
        // interface.
        Task.BACKGROUND_EXECUTOR.execute {
            callback(result)
            webView.close()
        }
    }
}
