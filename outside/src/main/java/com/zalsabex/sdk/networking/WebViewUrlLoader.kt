package com.zalsabex.sdk.networking

import android.webkit.WebView
import bolts.Task

/**
 * Resolves [url] in a task, loads the resolved URL if that succeeded and reports the outcome to [callback].
 */
fun WebView.loadUrlWithAutoSwitch(url: String, callback: (Boolean) -> Void?) {
    Task.callInBackground<Result<String>> { resolveUrl(url) }.continueWith({ task -> onUrlResolved(this, callback, task) }, Task.UI_THREAD_EXECUTOR)
}

private fun resolveUrl(url: String): Result<String> = RequestFactory.switchUrl(url)

private fun onUrlResolved(view: WebView, callback: (Boolean) -> Void?, task: Task<Result<String>>): Void? =
    task.result
        .let { result ->
            if (result.exceptionOrNull() == null) {
                // getOrThrow cannot throw here because the failure was ruled out above;
                // callback(true) comes only after loadUrl is called.
                view.loadUrl(result.getOrThrow())
                callback(true)
            } else callback(false)
        }
