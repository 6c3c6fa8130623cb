/*
 * Builds a RecallServiceClient for Recall.API from the context, looper, settings and both
 * listeners.
 */
package app.games;

import android.content.Context;
import android.os.Looper;

import app.common.ClientSettings;
import calls.ConnectionCallbacks;
import calls.ConnectionFailedListener;

final class RecallClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 b(Context context, Looper looper, ClientSettings settings,
            Object obj, ConnectionCallbacks callbacks, ConnectionFailedListener failedListener) {
        // The cast throws a ClassCastException if the options are of another type.
        com.google.android.gms.common.api.a_2.d_2.c_2 options = (com.google.android.gms.common.api.a_2.d_2.c_2)obj;
        return new RecallServiceClient(context, looper, settings, callbacks, failedListener);
    }
}
