package com.zalsabex.sdk.exts

import android.os.Looper
import com.zalsabex.sdk.SdkFacade

internal fun <T> SdkFacade.PluginCallback<T>.runOnUiThread(action: () -> T) {
    // On the main looper's thread the result is delivered synchronously. From any other thread the
    // action is handed to Task.UI_THREAD_EXECUTOR.
    if (Thread.currentThread() == Looper.getMainLooper().thread) {
        onPluginResult(action())
    } else {
        bolts.Task.UI_THREAD_EXECUTOR.execute {
            this.runAction(action)
        }
    }
}

private fun <T> SdkFacade.PluginCallback<T>.runAction(action: () -> T) {
    onPluginResult(action())
}
