package com.zalsabex.sdk.exts

import tasks.Continuation
import tasks.Task

/**
 * The continuation runs on Task.DEFAULT_EXECUTOR, not the caller's thread.
 */
internal fun <T, R> Task<T>.awaitCompletion(continuation: Continuation<T, R>): Task<R> {
    return continueWith(continuation, Task.DEFAULT_EXECUTOR)
}

// True when the task neither failed nor was cancelled.
internal fun Task<*>.isActive(): Boolean {
    return !isFaulted && !isCancelled
}
