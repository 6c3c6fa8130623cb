/*
 * Client side of the connect service binder. connect writes the interface token, the callback
 * binder and then the request, and sends them as transaction code 2.
 */
package app.games;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ConnectServiceProxy extends  BaseProxy{
    ConnectServiceProxy(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.games.internal.connect.IGamesConnectService");
    }

    public final void connect(ConnectCallbacks connectCallbacks, ConnectRequest request) throws RemoteException {
        Parcel requestParcel = createRequestParcel();
        ParcelUtils.writeInterface(requestParcel, connectCallbacks);
        ParcelUtils.writeTypedObject(requestParcel, request);
        // transact recycles the request parcel, so it must not be used after this line.
        transact(2, requestParcel);
    }
}
