/*
 * Defines a one-way Binder interface for sending a notification to a notification side channel,
 * identified by a fixed descriptor. Stub.asInterface hands back the local object when the binder
 * is in the same process, and a Proxy otherwise. The Proxy writes the interface token, package
 * name, id, tag and a presence flag followed by the notification into a Parcel, then sends
 * transaction 1 one-way. The receiving side must read the fields in that same order.
 */
package app.sidechannel;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface NotificationSideChannel extends IInterface {
    /**
     * The '$' characters are replaced with dots at runtime, giving the dotted descriptor that both
     * sides check.
     */
    static final String DESCRIPTOR = "android$support$v4$app$INotificationSideChannel".replace('$', '.');

    public abstract void notify(
            String packageName, int id, String tag, Notification notification) throws RemoteException;


    public abstract static class Stub extends Binder implements NotificationSideChannel {

        private static class Proxy implements NotificationSideChannel {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void notify(String packageName, int id, String tag, Notification notification) throws RemoteException {
                // Parcel is taken from the pool and returned in finally, even when transact
                // throws.
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(packageName);
                    data.writeInt(id);
                    data.writeString(tag);
                    // Writes 1 then the notification, or 0 alone when it is null, so the reader
                    // can tell the two cases apart.
                    ParcelHelper.writeParcelable(data, notification, 0);
                    // transaction code 1, sent one-way
                    mRemote.transact(1, data, null, Stub.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        /**
         * Returns null for a null binder; a binder whose local interface matches the descriptor is
         * used directly, and any other binder is wrapped in a Proxy.
         */
        public static NotificationSideChannel asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface iInterface = binder.queryLocalInterface(DESCRIPTOR);

            if ((iInterface != null) && (iInterface instanceof NotificationSideChannel)) {
                return (NotificationSideChannel) iInterface;
            } else {
                return new Proxy(binder);
            }
        }
    }

    class ParcelHelper {
        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T parcelable, int parcelableFlags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
