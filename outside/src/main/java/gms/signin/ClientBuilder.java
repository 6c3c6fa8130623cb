/*
 * Creates the games API client for a sign-in connection: the options object is cast to
 * SignInOptions, replaced by builder defaults when null, and used to construct a GamesApiClient
 * with shared dependencies.
 */
package gms.signin;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import client.AppBinding;
import client.ClientDependencies;
import client.GamesApiClient;
import common.ClientConfig;

class ClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
    ClientBuilder(ClientOptions options) {}
    @Override
    public final com.google.android.gms.common.api.a_2.f_2 a(Context context, Looper looper, ClientConfig config, Object options,
            com.google.android.gms.common.api.c_2.a_2 callbacks, com.google.android.gms.common.api.c_2.b_2 listener) {
        SignInOptions o = (SignInOptions) options;
        if (o == null) {
            o = new SignInOptionsBuilder().build();
        }

        GamesApiClient client = new GamesApiClient(context, looper, config, o, callbacks, listener, ClientDependencies.get());
        // Attaches an app binding built from the application context only when the session options
        // are enabled.
        if (o.options.isEnabled()) {
            int mode = AppBinding.MODE;
            client.setAppBinding(AppBinding.from((Application)context.getApplicationContext()));
        }

        return client;
    }
}
