/*
 * Entry set base that routes contains through matches and remove through removeEntry. Both
 * overrides are final, so subclasses define membership in matches and may override removeEntry,
 * whose default uses the inherited iterator-based removal.
 */
package app.util.collect

abstract class MapEntrySet : kotlin.collections.AbstractMutableSet<Map.Entry<*, *>>() {

    final override fun contains(element: Map.Entry<*, *>): Boolean {
        return containsEntry(element)
    }

    fun containsEntry(element: Map.Entry<*, *>): Boolean {
        return matches(element)
    }

    abstract fun matches(element: Map.Entry<*, *>): Boolean

    open fun removeEntry(entry: Map.Entry<*, *>): Boolean {
        return super.remove(entry)
    }

    final override fun remove(element: Map.Entry<*, *>): Boolean {
        return removeEntry(element)
    }
}
