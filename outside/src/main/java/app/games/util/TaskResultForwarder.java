/*
 * Completes a TaskCompletionSource from a finished sign-in task. Success becomes
 * AuthResult.success with the zzaa result's a() token, and a u3.a_2 failure becomes
 * AuthResult.failure with its a() status. Any other exception is reported and then set as the
 * source's exception. The trySet calls leave an already completed source unchanged.
 */
package app.games.util;

import com.google.android.gms.internal.games_v2.zzaa;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskResultForwarder implements OnCompleteListener {

  public final TaskCompletionSource completionSource;

  public TaskResultForwarder(TaskCompletionSource completionSource) {
    this.completionSource = completionSource;
  }

  @Override
  public final void onComplete(Task task) {
    TaskCompletionSource completeSource = this.completionSource;
    if (task.isSuccessful()) {
      completeSource.trySetResult(AuthResult.success(((zzaa) task.getResult()).a()));
      return;
    }
    Exception error = task.getException();
    if (!(error instanceof u3.a_2)) {
      ErrorReporter.report(error);
      completeSource.trySetException(error);
      return;
    }
    completeSource.trySetResult(AuthResult.failure(((u3.a_2) error).a()));
  }
}
