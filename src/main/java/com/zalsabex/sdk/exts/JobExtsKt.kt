package com.zalsabex.sdk.exts

import bolts.Continuation
import bolts.Task

/**
 * The continuation runs on Task.BACKGROUND_EXECUTOR, not the caller's thread.
 */
internal fun <T, R> Task<T>.awaitCompletion(continuation: Continuation<T, R>): Task<R> {
    return continueWith(continuation, Task.BACKGROUND_EXECUTOR)
}

// True when the task neither failed nor was cancelled.
internal fun Task<*>.isActive(): Boolean {
    return !isFaulted && !isCancelled
}
