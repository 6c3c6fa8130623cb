/*
 * Starts a suspend receiver lambda on value, dispatching through completion's interceptor and
 * passing the result or exception to completion.
 */
package coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resume

class CoroutineLauncher {
    companion object {
        fun <T> startCoroutine(function: suspend T.() -> Any?, value: T, completion: Continuation<Any?>) {
            function.createCoroutineUnintercepted(value, completion).intercepted().resume(Unit)
        }
    }
}
