/*
 * Returns a new ConnectRequesterImpl bound to the given context and options on each call.
 */
package app.games;

import android.content.Context;

public final class ConnectClientFactory {
    public static ConnectRequester create(Context context, ConnectOptions options) {
        return new ConnectRequesterImpl(context, options);
    }
}
