/*
 * Buffers counts keyed by string under a shared lock. flushCallbacks hands each key and its
 * current count to onEntry, then empties the map.
 */
package app.games;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PendingCallbacks {

    Object lock = new Object();

    private HashMap callbacks = new HashMap();

    protected abstract void onEntry(String str, int i);

    /**
     * Reports every buffered count and clears the buffer.
     */
    public final void flushCallbacks() {
        // onEntry is called while the lock is held, so other users of lock wait until the whole
        // flush ends.
        synchronized (lock) {
            Set<Map.Entry> entrySet = callbacks.entrySet();

            for (Map.Entry entry : entrySet) {
                onEntry((String) entry.getKey(), ((AtomicInteger) entry.getValue()).get());
            }

            callbacks.clear();
        }
    }
}
