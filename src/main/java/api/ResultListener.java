package api;

import androidx.annotation.NonNull;

/**
 * Generic interface for receiving a result.
 */
public interface ResultListener<R extends Result> {
    /**
     * @param result the result to be delivered.
     */
    void onResult(@NonNull R result);
}
