/*
 * retryTask builds a RetryTask, and withCondition sets its retry predicate in place and returns
 * that same instance for chaining.
 */
package com.zalsabex.sdk.exts

import bolts.Task

fun <R> RetryTask<R>.withCondition(condition: (Task<R>) -> Boolean): RetryTask<R> {
    this.condition = condition
    return this
}

fun <R> retryTask(retryCount: Int, taskFactory: () -> Task<R>): RetryTask<R> {
    return RetryTask(retryCount, taskFactory)
}
