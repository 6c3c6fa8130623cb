/*
 * Completes a task from the connect reply. A null token fails it with an ApiException built from
 * the status, while any non-null token becomes the result and the status is then not consulted.
 */
package app.games;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import api.ApiException;

final class ConnectResultCallback extends ConnectCallbacksBase {
    final TaskCompletionSource completer;

    ConnectResultCallback(ConnectRequesterImpl requester, TaskCompletionSource taskCompletionSource) {
        this.completer = taskCompletionSource;
    }

    @Override
    public final void onConnected(Status status, GameRunToken gameToken) {
        if (gameToken == null) {
            completer.setException(new ApiException(status));
        } else {
            completer.setResult(gameToken);
        }
    }
}
