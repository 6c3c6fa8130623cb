/*
 * A property delegate holding one value whose reads and writes lock the same monitor. The monitor
 * is a private object by default, so passing in a shared lock lets several properties be guarded
 * together.
 */
package com.zalsabex.sdk.helper

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class SynchronizedProperty<T: Any?>(
    private val lock: Any = Any(),
    initial: T
) : ReadOnlyProperty<Any?, T> {
    private var value: T = initial

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = synchronized(lock) {
        value
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        synchronized(lock) {
            this.value = value
        }
    }
}
