// Stand-in for Play Games Services v2's PlayGames (com.google.android.gms:play-services-games-v2), which no registry
// serves: one player account that starts signed out; a test or a runner script signs a player in with signIn, as the
// user would in the Play Games screens. Sign-in answers from that account; a signed-in player's server auth code names
// the server client id and the player.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayGames {
    static volatile Context context;
    private static volatile String playerId;

    private PlayGames() {
    }

    public static void signIn(String player) {
        playerId = player;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        if (context == null) throw new IllegalStateException("PlayGamesSdk.initialize has not been called");
        return new GamesSignInClient() {
            @Override
            public Task<AuthenticationResult> isAuthenticated() {
                return Tasks.forResult(new AuthenticationResult(playerId != null));
            }

            @Override
            public Task<AuthenticationResult> signIn() {
                return Tasks.forResult(new AuthenticationResult(playerId != null));
            }

            @Override
            public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
                String player = playerId;
                return player == null
                        ? Tasks.forException(new IllegalStateException("The player is not signed in"))
                        : Tasks.forResult("auth-code:" + serverClientId + ":" + player);
            }
        };
    }
}
