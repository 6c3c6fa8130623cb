/*
 * Binder stub for the connect callback interface. It answers only transaction code 2, reading a
 * Status and then a GameRunToken from the parcel in that order and passing both to onConnected.
 */
package app.games;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public abstract class ConnectCallbacksStub extends BaseStub implements ConnectCallbacks {
    public ConnectCallbacksStub() {
        super("com.google.android.gms.games.internal.connect.IGamesConnectCallbacks");
    }

    @Override
    protected final boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Returning false leaves every other transaction code unhandled by this stub.
        if (code != 2) {
            return false;
        }
        Status status = (Status) ParcelUtils.readTypedObject(data, Status.CREATOR);
        GameRunToken gameRunToken = (GameRunToken) ParcelUtils.readTypedObject(data, GameRunToken.CREATOR);
        ParcelUtils.ensureEnd(data);
        onConnected(status, gameRunToken);
        return true;
    }
}
