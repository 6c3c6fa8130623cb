/*
 * Remote call that asks the bound recall service for an account key. The given task is completed
 * through a RecallResultCallback, and a fixed string is passed as the second argument.
 */
package app.games;

import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import app.common.BaseClient;
import calls.RemoteCall;
import gms.signin.AccountKey;

public final class RecallCallback implements RemoteCall {
    public final RecallClient api;

    public RecallCallback(RecallClient recallClient) {
        this.api = recallClient;
    }

    @Override
    public final void accept(Object client, Object completer) throws RemoteException {
        RecallClient recallClient = this.api;

        // client must be a RecallServiceClient whose service is a RecallServiceProxy; otherwise
        // the casts throw.
        BaseClient baseClient = (RecallServiceClient) client;
        RecallServiceProxy recallProxy = (RecallServiceProxy) baseClient.getService();

        recallProxy.requestKey(
                new RecallResultCallback(recallClient, (TaskCompletionSource<AccountKey>)completer),
                "unusedServerClientId");
    }
}
