/*
 * Binder interface through which the connect service reports a status together with a
 * GameRunToken, which may be null.
 */
package app.games;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public interface ConnectCallbacks extends IInterface {
    void onConnected(Status status, GameRunToken gameRunToken) throws RemoteException;
}
