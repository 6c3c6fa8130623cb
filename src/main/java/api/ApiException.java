package api;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;

/**
 * Exception carrying the {@link Status} of a failed call.
 */
public class ApiException extends Exception {

    /**
     * Deprecated; getStatus() returns the same reference.
     */
    @Deprecated
    @NonNull
    protected final Status status;

    /**
     * Creates an ApiException from the given {@link Status}.
     *
     * @param status the status returned by the failed operation.
     */
    public ApiException(@NonNull Status status) {
        // The message joins the two Status values with ": "; a null second value becomes empty,
        // never the text "null".
        super(status.getStatusCode() + ": " + (status.getStatusMessage() != null ? status.getStatusMessage() : ""));
        this.status = status;
    }

    /** Returns the Status that this API call completed with. */
    @NonNull
    public Status getStatus() {
        return status;
    }

    /** Returns the status code of the Status that this API call completed with. */
    public int getStatusCode() {
        return status.getStatusCode();
    }
}
