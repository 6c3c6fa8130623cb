/*
 * Both settings are applied in the constructor, before any page is loaded.
 */
package web

import android.content.Context
import android.webkit.WebView
import com.zalsabex.sdk.widget.WebViewHost

/**
 * The SDK's web view: JavaScript and DOM storage are on, and [close] hands the page's request to
 * close to the listener on the main thread.
 */
class SdkWebView(context: Context) : WebView(context), WebViewHost {
    /**
     * Only one listener is held: setting another replaces it, and a close with none set does
     * nothing.
     */
    private var onCloseListener: (() -> Unit)? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }

    fun setOnCloseListener(listener: () -> Unit) {
        onCloseListener = listener
    }

    override fun close() {
        // post queues the call on the view's UI thread, so close can be called from the page's
        // script thread.
        post { onCloseListener?.invoke() }
    }
}
