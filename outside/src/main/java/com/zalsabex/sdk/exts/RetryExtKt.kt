package com.zalsabex.sdk.exts

import b1.i_2

fun <R> RetryTask<R>.withCondition(condition: (i_2<R>) -> Boolean): RetryTask<R> {
    // Mutates and returns this same instance rather than a copy.
    this.condition = condition
    return this
}

fun <R> retryTask(retryCount: Int, taskFactory: () -> i_2<R>): RetryTask<R> {
    return RetryTask(retryCount, taskFactory)
}
