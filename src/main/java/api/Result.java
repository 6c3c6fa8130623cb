package api;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;

/**
 * Result of a call, holding its {@link Status}.
 */
public interface Result {

  /**
   * Implementations must never return null here, per the annotation.
   */
  @NonNull
  Status getStatus();

}
