package api;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;

/**
 * Exception that represents a failed {@link Status}.
 */
public class StatusException extends ApiException {

    /**
     * Creates an StatusException from the given {@link Status}.
     *
     * @param status the status returned by the failed operation.
     */
    public StatusException(@NonNull Status status) {
        // Adds no state; getStatus and getStatusCode behave as in ApiException.
        super(status);
    }
}
