/*
 * A read-only delegate whose reads and writes each synchronize on one lock, by default a fresh
 * object per instance. Concurrent threads therefore see the value one access at a time.
 */
package com.zalsabex.sdk.helper

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class LockedProperty<T> (
    private val lock: Any = Any(),
    private var value: T
) : ReadOnlyProperty<Any?, T> {
    override operator fun getValue(thisRef: Any?, property: KProperty<*>): T = synchronized(lock) {
        value
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, newValue: T) = synchronized(lock) {
        value = newValue
    }
}
