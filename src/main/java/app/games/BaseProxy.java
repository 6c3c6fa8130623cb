/*
 * Base for binder proxies. createRequestParcel starts a request with the interface descriptor.
 * transact sends it synchronously, rethrows any exception written into the reply, and recycles
 * both parcels.
 */
package app.games;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BaseProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected BaseProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return binder;
    }

    protected final Parcel createRequestParcel() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(descriptor);
        return obtain;
    }

    /**
     * The request parcel is recycled even when the call throws, so callers must not touch it
     * afterwards. The reply is read only for an exception.
     */
    protected final void transact(int code, Parcel obtain) throws RemoteException {
        Parcel obtain2 = Parcel.obtain();
        try {
            binder.transact(code, obtain, obtain2, 0);
            obtain2.readException();
        } finally {
            obtain.recycle();
            obtain2.recycle();
        }
    }
}
