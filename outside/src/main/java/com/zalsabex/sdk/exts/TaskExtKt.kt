package com.zalsabex.sdk.exts

import b1.i_2

/**
 * Runs the continuation on f2.n_2.m.
 */
fun <T, R> f2.n_2<T>.continueOnUiThread(continuation: f2.e_2<T, R>) = j(continuation, f2.n_2.m)

/**
 * True only while both z() and x() return false.
 */
fun i_2<*>.isPending(): Boolean = !this.z() && !this.x()

fun f2.n_2<*>.isPendingTask(): Boolean = !this.t() && !this.r()
