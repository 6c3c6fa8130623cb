/*
 * Remote call that forwards the task to complete, the stored token and the refresh flag to
 * requestToken. The client argument must be a GamesClientImpl.
 */
package app.games;

import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import calls.RemoteCall;
import internal.GamesClientImpl;

public final class TaskCallback implements RemoteCall {

    public final String token;

    public final boolean refresh;

    public TaskCallback(String str, boolean z) {
        this.token = str;
        this.refresh = z;
    }

    @Override
    public final void accept(Object client, Object completer) throws RemoteException {
        ((GamesClientImpl)client).requestToken((TaskCompletionSource)completer, token, refresh);
    }
}
