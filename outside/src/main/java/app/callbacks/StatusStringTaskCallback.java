/*
 * Completes a task from a status callback. When status.t2() returns true, the accompanying string
 * becomes the result; otherwise the task fails with an exception that ApiExceptionFactory builds
 * from the Status.
 */
package app.callbacks;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import common.ApiExceptionFactory;

final class StatusStringTaskCallback extends ResultCallbacks {

  private final TaskCompletionSource taskSource;

  StatusStringTaskCallback(TaskCompletionSource source) {
    taskSource = source;
  }

  @Override
  public final void onStatusResult(Status status, String playerId) {
    if (!status.t2()) {
      TaskCompletionSource taskCompletionSource = taskSource;
      int statusOk = GamesStatusConstants.STATUS_OK;
      taskCompletionSource.setException(ApiExceptionFactory.create(status));
    } else {
      // The string passed with the status is the result, unchanged.
      taskSource.setResult(playerId);
    }
  }
}
