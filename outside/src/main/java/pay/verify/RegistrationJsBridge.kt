/*
 * Lets a registration page in the SdkWebView fetch the stored requirement JSON and report how it
 * exited; the exit result goes to the callback, then the view closes.
 */
package pay.verify

import android.webkit.JavascriptInterface
import web.JsBridge
import web.RequirementRequest
import web.SdkWebView

class RegistrationJsBridge(
    private val webView: SdkWebView,
    private val requirementJson: String,
    private val callback: (result: RegistrationDialog.RegistrationResult) -> Unit,
) : JsBridge {
    override fun getName(): String {
        return "msdkRegistrationForm"
    }

    @JavascriptInterface
    fun getRequirement(messageId: String, callbackFunctionName: String) {
        // Every call sends the same requirementJson back, addressed to the page's messageId and
        // callbackFunctionName.
        RequirementRequest(webView, callbackFunctionName, messageId).send(requirementJson)
    }

    @JavascriptInterface
    fun onExit(success: Boolean, closed: Boolean, errorMsg: String) {
        callback.invoke(RegistrationDialog.RegistrationResult(success, closed, errorMsg))
        // Runs after the callback, so the result is delivered before the view closes.
        webView.close()
    }
}
