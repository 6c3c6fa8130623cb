/*
 * Keeps an integer counter and a mutex behind the DataStore interface: readData returns the
 * counter, readCurrentData increments it first, and updateData runs its block while holding the
 * mutex. scope is a flow that emits nothing.
 */
package datastore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class FileDataStore(private val filePath: String) : DataStore {
    private val mutex: Mutex = Mutex()

    private val state: IntCounter = IntCounter(0)

    override val scope: Flow<Unit> = flow {  }

    override suspend fun readData(): Int {
        return state.get()
    }

    override suspend fun <R> updateData(block: suspend () -> R): R {
        return mutex.withLock {
            block()
        }
    }

    override suspend fun readCurrentData(): Int {
        return state.incrementAndGet()
    }

    override suspend fun <R> tryLockAndRun(block: suspend (Boolean) -> R): R {
        val lockState = mutex.tryLock()
        try {
            return block(lockState)
        } finally {
            // Unlock only after a successful tryLock, or this would free another caller's lock.
            if (lockState) mutex.unlock()
        }
    }
}
