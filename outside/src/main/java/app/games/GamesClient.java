/*
 * GoogleApi bound to GamesApi.API with the given GamesOptions. Its override of f returns the
 * builder from the superclass with nothing added.
 */
package app.games;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApi;

import app.common.ClientSettings;
import gamesapi.GamesApi;
import gamesapi.GamesOptions;

public final class GamesClient extends GoogleApi {
    public GamesClient(Context context, GamesOptions options) {
        super(context, GamesApi.API, options, GoogleApi.a_2.c);
    }

    @Override
    protected final ClientSettings.Builder f() {
        ClientSettings.Builder builder = super.f();
        // l() may be null, so the options are cast only after the check.
        if (l() != null) {
            GamesOptions options = (GamesOptions) l();
            String gameId = options.gameId;
        }

        return builder;
    }
}
