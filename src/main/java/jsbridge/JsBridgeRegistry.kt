/*
 * Attaches a bridge to a WebView under the bridge's own name.
 */
package jsbridge

import android.annotation.SuppressLint
import android.webkit.WebView
import com.zalsabex.sdk.widget.JavascriptBridge

object JsBridgeRegistry {
    /** Makes the bridge's @JavascriptInterface methods reachable from the page under its name. */
    @SuppressLint("JavascriptInterface")
    @JvmStatic
    fun register(webView: WebView, bridge: JavascriptBridge) {
        // The object is visible to pages loaded after this call, and a second bridge with the same
        // name replaces the first.
        webView.addJavascriptInterface(bridge, bridge.name)
    }
}
