/*
 * Remote call run against the bound connect service client. It takes the service proxy from that
 * client and sends the stored request, together with a ConnectResultCallback that completes the
 * given TaskCompletionSource.
 */
package app.games;

import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import app.common.BaseClient;
import calls.RemoteCall;

public final class ConnectTaskCallback implements RemoteCall {
    public final ConnectRequesterImpl client;
    public final ConnectRequest request;

    public ConnectTaskCallback(ConnectRequesterImpl requester, ConnectRequest request) {
        this.client = requester;
        this.request = request;
    }

    @Override
    public final void accept(Object client, Object completer)
            throws RemoteException {
        ConnectRequesterImpl requester = this.client;
        ConnectRequest connectRequest = request;
        // The client argument must be a ConnectServiceClient whose service is a
        // ConnectServiceProxy; any other type fails with a ClassCastException.
        BaseClient serviceClient = (ConnectServiceClient) client;

        ConnectServiceProxy connectServiceProxy = (ConnectServiceProxy) serviceClient.getService();

        connectServiceProxy.connect(new ConnectResultCallback(requester, (TaskCompletionSource) completer), connectRequest);
    }
}
