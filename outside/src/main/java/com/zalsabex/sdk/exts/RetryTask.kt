package com.zalsabex.sdk.exts

import b1.g_2
import b1.i_2

class RetryTask<R>(
    private val retryCount: Int,
    task: () -> i_2<R> = { i_2.cancelled() }
) {

    private var taskFactory: () -> i_2<R> = task

    // Defaults to never retrying, so without withCondition the factory runs once.
    var condition: (i_2<R>) -> Boolean = AlwaysFalseCondition

    private fun attempt(remainder: Int): i_2<R> {
        return this.taskFactory().continueWithTask { task ->
            retryIfNeeded(remainder, task)
        }
    }

    private fun retryIfNeeded(remainder: Int, task: i_2<R>): i_2<R> {
        // The condition is checked even when no retries remain. With retryCount 2 the factory runs
        // at most three times.
        return if (condition(task) && remainder > 0) {
            attempt(remainder - 1)
        } else task
    }

    fun <T> run(continuation: g_2<R, i_2<T>>): i_2<T> {
        return attempt(retryCount).continueWithTask(continuation)
    }

    private object AlwaysFalseCondition : (i_2<*>) -> Boolean {
        override fun invoke(task: i_2<*>): Boolean {
            return false
        }
    }
}
