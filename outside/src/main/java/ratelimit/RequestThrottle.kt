/*
 * Limits call starts to windowSize per intervalMillis, using one process-wide deque of recent
 * start times. throttle is synchronized on the object: it first resizes the deque, padding new
 * slots at the front with 0, then sleeps until the oldest start is intervalMillis old.
 */
package ratelimit

import android.os.SystemClock
import java.util.ArrayDeque

object RequestThrottle : Throttle {
    private val timestamps: ArrayDeque<Long> = ArrayDeque()

    @Synchronized
    private fun resizeWindow(windowSize: Int) {
        if (windowSize == timestamps.size) return

        if (windowSize > timestamps.size) {
            val size = windowSize - timestamps.size
            for (i in 0 until size) {
                timestamps.addFirst(0)
            }
        } else {
            val size = timestamps.size - windowSize
            for (i in 0 until size) {
                timestamps.removeFirst()
            }
        }
    }

    // Sleeps so that no more than windowSize calls start within intervalMillis.
    @Synchronized
    @Throws(InterruptedException::class)
    override fun throttle(
        windowSize: Int,
        intervalMillis: Long
    ) {
        resizeWindow(windowSize)
        val now = SystemClock.elapsedRealtime()
        timestamps.addLast(now)
        val previous = timestamps.removeFirst()
        // For example, with an interval of 1000, an oldest start of 5000 and now at 5400, it
        // sleeps 600 ms while holding the lock and then restamps this call with its wake time.
        val sleepDuration = intervalMillis - (now - previous)
        if (sleepDuration > 0) {
            Thread.sleep(sleepDuration)
            // With windowSize 0 the deque is already empty after removeFirst, so there is nothing
            // to restamp.
            if (timestamps.isNotEmpty()) {
                timestamps.removeLast()
                timestamps.addLast(SystemClock.elapsedRealtime())
            }
        }
    }
}
