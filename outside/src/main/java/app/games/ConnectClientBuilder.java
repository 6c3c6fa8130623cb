/*
 * Creates the ConnectServiceClient for the connect API. It passes the options object it receives,
 * cast to ConnectOptions, along with the context, looper, settings and both listeners.
 */
package app.games;

import android.content.Context;
import android.os.Looper;

import app.common.ClientSettings;
import calls.ConnectionCallbacks;
import calls.ConnectionFailedListener;

final class ConnectClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 b(Context context,
                       Looper looper,
                       ClientSettings settings,
                       Object obj,
                       ConnectionCallbacks callbacks,
                       ConnectionFailedListener failedListener) {

        // Options of any other type fail here with a ClassCastException.
        ConnectOptions connectOptions = (ConnectOptions) obj;
        return new ConnectServiceClient(context, looper, settings, connectOptions, callbacks, failedListener);
    }
}
