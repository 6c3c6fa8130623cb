/*
 * Server side of a Binder interface. It attaches itself under the descriptor, so local lookups get
 * this object directly. onTransact lets Binder handle codes above LAST_CALL_TRANSACTION and checks
 * the interface token on user codes. It then hands the call to dispatchTransaction, which
 * subclasses override.
 */
package common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for a stub implementation of binder-based communication.
 */

public class BinderStub extends Binder implements IInterface {
    protected BinderStub(String descriptor) {
        this.attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // System codes that Binder does not handle fall through to dispatchTransaction without a
        // token check.
        if (code > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(code, data, reply, flags)) return true;
        } else {
            data.enforceInterface(getInterfaceDescriptor());
        }
        return dispatchTransaction(code, data, reply, flags);
    }

    // Subclasses override this to handle their transactions.
    protected boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws
            RemoteException {
        throw null;
    }
}
