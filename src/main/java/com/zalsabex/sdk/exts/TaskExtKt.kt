package com.zalsabex.sdk.exts

import bolts.Continuation
import bolts.Task

/**
 * Runs the continuation on Task.UI_THREAD_EXECUTOR.
 */
fun <T, R> Task<T>.continueOnUiThread(continuation: Continuation<T, R>) = continueWith(continuation, Task.UI_THREAD_EXECUTOR)

/**
 * True only while both isFaulted and isCancelled are false.
 */
fun Task<*>.isPending(): Boolean = !this.isFaulted && !this.isCancelled

fun Task<*>.isPendingTask(): Boolean = !this.isFaulted && !this.isCancelled

/**
 * Hands the finished task to the block on Task.UI_THREAD_EXECUTOR.
 */
fun <T> Task<T>.await(block: (Task<T>) -> Unit) {
    continueWith({ t -> block(t) }, Task.UI_THREAD_EXECUTOR)
}
