package api;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

/**
 * {@link BasePendingResult} that always yields the same {@link Result}; used by
 * {@link PendingResults} to build an already completed {@link PendingResult}.
 */
final class ConstantResult<R extends Result> extends BasePendingResult<R> {

    private final R result;

    public ConstantResult(GoogleApiClient apiClient, R result) {
        super(apiClient);
        this.result = result;
    }

    @Override
    protected final R createFailedResult(Status status) {
        // Ignores the status argument and always returns the result given to the constructor.
        return result;
    }
}
