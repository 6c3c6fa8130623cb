/*
 * Reruns a Bolts task factory while a condition accepts the finished task, giving up to retryCount
 * extra attempts, then hands the final task to the caller's continuation. Each attempt calls the
 * factory again. The default condition always returns false, so the task runs once unless
 * withCondition is used.
 */
package com.zalsabex.sdk.exts

import bolts.Continuation
import bolts.Task

class RetryTask<R>(
    private val retryCount: Int,
    task: () -> Task<R> = { Task.cancelled() }
) {

    private var taskFactory: () -> Task<R> = task

    var condition: (Task<R>) -> Boolean = AlwaysFalseCondition

    private fun attempt(remainder: Int): Task<R> {
        return this.taskFactory().continueWithTask { task ->
            retryIfNeeded(remainder, task)
        }
    }

    private fun retryIfNeeded(remainder: Int, task: Task<R>): Task<R> {
        // For example, with retryCount 2 and a condition that always holds, the factory runs three
        // times, at remainders 2, 1 and 0.
        return if (condition(task) && remainder > 0) {
            attempt(remainder - 1)
        } else task
    }

    fun <T> run(continuation: Continuation<R, Task<T>>): Task<T> {
        return attempt(retryCount).continueWithTask(continuation)
    }

    private object AlwaysFalseCondition : (Task<*>) -> Boolean {
        override fun invoke(task: Task<*>): Boolean {
            return false
        }
    }
}
