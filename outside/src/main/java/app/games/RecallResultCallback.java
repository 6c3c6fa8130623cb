/*
 * Completes an AccountKey task from the recall service reply. onFailure fails the task with an
 * ApiException for the status, and onResult converts the RecallData with AccountKey.of and sets it
 * as the result.
 */
package app.games;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import api.ApiException;
import gms.signin.AccountKey;

final class RecallResultCallback extends RecallCallbacksBase {
    final TaskCompletionSource completer;

    RecallResultCallback(RecallClient recallClient, TaskCompletionSource taskCompletionSource) {
        this.completer = taskCompletionSource;
    }

    @Override
    public final void onFailure(Status status) {
        this.completer.setException(new ApiException(status));
    }

    @Override
    public final void onResult(RecallData recallData) {
        AccountKey accountKey = AccountKey.of(recallData);
        this.completer.setResult(accountKey);
    }
}
