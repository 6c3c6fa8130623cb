package gms.signin;

import android.app.Activity;

import androidx.annotation.NonNull;

import app.games.AuthRepository;
import app.games.AuthenticatorFactory;
import app.games.ClientFactory;
import app.games.GamesSetup;
import app.games.RecallClient;

/**
 * Provides {@link SignInClient} and {@link KeyClient} instances.
 */
public final class SignInClients {

    /**
     * Provide SignInClient instance.
     *
     * @param activity activity.
     * @return signInClient.
     */
    @NonNull
    public static SignInClient getSignInClient(@NonNull Activity activity) {
        // Both factories read GamesSetup.getComponent, so Initializer.initialize has to run first;
        // this check comes before them.
        GamesSetup.checkInitialized();
        return new AuthRepository(AuthenticatorFactory.getInstance(GamesSetup.getComponent()),
                ClientFactory.create(GamesSetup.getComponent()));
    }

    /**
     * Provide KeyClient instance.
     *
     * @param activity activity.
     * @return keyClient.
     */
    @NonNull
    public static KeyClient getAccountClient(@NonNull Activity activity) {
        GamesSetup.checkInitialized();
        // Unlike the sign-in client, this client is built with the activity itself as well as the
        // authenticator.
        return new RecallClient(activity, AuthenticatorFactory.getInstance(GamesSetup.getComponent()));
    }
}
