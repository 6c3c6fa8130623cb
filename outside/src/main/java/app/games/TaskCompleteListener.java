/*
 * Copies a finished task's outcome into another TaskCompletionSource. A success passes its result
 * on, while a failure is first handed to ErrorHandler.handle and then set as the exception.
 */
package app.games;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskCompleteListener implements OnCompleteListener {

    public final TaskCompletionSource completer;

    public TaskCompleteListener(TaskCompletionSource completer) {
        this.completer = completer;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onComplete(Task task) {
        if (task.isSuccessful()) {
            // The trySet methods leave an already completed source untouched instead of throwing.
            completer.trySetResult(task.getResult());
        } else {
            Exception taskException = task.getException();
            ErrorHandler.handle(taskException);

            completer.trySetException(taskException);
        }
    }
}
