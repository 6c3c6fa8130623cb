/*
 * Client side of a Binder interface. A subclass gets a Parcel from newParcelWithToken, writes its
 * arguments, and sends it with either transactAndRead or transactOneway. transactAndRead waits for
 * the reply and rethrows any exception the remote side recorded. transactOneway returns without a
 * reply. Both recycle the data parcel, so it must not be used after the call.
 */
package common;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for proxy implementation of binder-based communication.
 */

public class BinderProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BinderProxy(IBinder remote, String descriptor){
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    /**
     * The token lets the stub's enforceInterface check that the call targets this descriptor.
     */
    protected final Parcel newParcelWithToken(){
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    protected final void transactAndRead(int what, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(what, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    protected final void transactOneway(int what, Parcel data) throws RemoteException {
        try {
            remote.transact(what, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            data.recycle();
        }
    }
}
