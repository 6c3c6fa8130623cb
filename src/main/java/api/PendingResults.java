package api;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.common.api.internal.StatusPendingResult;

/**
 * Helper for constructing already completed {@link PendingResult} implementations.
 */
public final class PendingResults {

  /**
   * Constructs a {@link PendingResult} that is already completed with the given failed {@link
   * Result}.
   *
   * @param result the {@link Result}; its status must not be a success.
   * @param apiClient the client passed to the pending result.
   */
  @NonNull
  public static <R extends Result> PendingResult<R> createResult(@NonNull R result,
      @NonNull GoogleApiClient apiClient) {
    Preconditions.checkNotNull(result, "Result must not be null");
    // Throws with the message shown when isSuccess() is true; createStatusResult below applies no such
    // check to its status.
    Preconditions.checkArgument(!result.getStatus().isSuccess(), "Status code must not be SUCCESS");
    // ConstantResult returns this same result for any status it is given.
    ConstantResult<R> pendingResult = new ConstantResult<R>(apiClient, result);
    pendingResult.setResult(result);
    return pendingResult;
  }

  /**
   * Constructs a {@link PendingResult} that is already completed with the given {@link
   * Status}.
   *
   * @param status the status of the PendingResult.
   * @param apiClient the client passed to the pending result.
   */
  @NonNull
  public static PendingResult<Status> createStatusResult(@NonNull Status status,
      @NonNull GoogleApiClient apiClient) {
    Preconditions.checkNotNull(status, "Result must not be null");
    // apiClient is only handed to the constructor; it is not checked for null here.
    StatusPendingResult pendingResult = new StatusPendingResult(apiClient);
    pendingResult.setResult(status);
    return pendingResult;
  }
}
