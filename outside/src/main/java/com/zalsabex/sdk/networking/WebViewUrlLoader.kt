package com.zalsabex.sdk.networking

import android.webkit.WebView
import b1.i_2

/**
 * Resolves [url] in a task, loads the resolved URL if that succeeded and reports the outcome to [callback].
 */
fun WebView.loadUrlWithAutoSwitch(url: String, callback: (Boolean) -> Void?) {
    i_2.f<Result<String>> { resolveUrl(url) }.l({ task -> onUrlResolved(this, callback, task) }, i_2.k)
}

private fun resolveUrl(url: String): Result<String> = RequestFactory.switchUrl(url)

private fun onUrlResolved(view: WebView, callback: (Boolean) -> Void?, task: i_2<Result<String>>): Void? =
    task.v()
        .let { result ->
            if (result.exceptionOrNull() == null) {
                // getOrThrow cannot throw here because the failure was ruled out above;
                // callback(true) comes only after loadUrl is called.
                view.loadUrl(result.getOrThrow())
                callback(true)
            } else callback(false)
        }
