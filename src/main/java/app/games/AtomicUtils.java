/*
 * Sets ref to update if it holds expected, compared by reference as compareAndSet does.
 */
package app.games;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicUtils {
    public static <T> boolean compareAndSetWithRetry(AtomicReference<T> ref, T expected, T update) {
        boolean result;

        // Retries only while the value still equals expected, and returns false once another value
        // is seen.
        do {
            result = ref.compareAndSet(expected, update);

            if (result) {
                return true;
            }

        } while(ref.get() == expected);

        return false;
    }
}
