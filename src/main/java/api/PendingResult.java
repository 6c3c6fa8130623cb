package api;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

/**
 * Result of a call that may not have completed yet.
 */
public abstract class PendingResult<R extends Result> {

  /**
   * Callback that receives the {@link Status} of a PendingResult.
   */
  public interface ResultCallback {
    /**
     * Receives a Status only, not the typed result R that await returns; the Status passed in is
     * annotated non-null.
     */
    void onResult(@NonNull Status status);
  }

  /**
   * Waits for the {@link PendingResult} to complete, at most for the given time.
   *
   * @param timeout the maximum time to wait for the result.
   * @param unit the {@link TimeUnit} of the timeout.
   * @return the result of the call.
   */
  @NonNull
  public abstract R await(long timeout, @NonNull TimeUnit unit);

  /**
   * Sets a callback for this {@link PendingResult}.
   *
   * @param callback the callback to invoke.
   */
  public abstract void setResultCallback(@NonNull ResultCallback callback);

}
