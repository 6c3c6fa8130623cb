package gms.signin;

import android.content.Context;

import androidx.annotation.NonNull;

import app.games.GamesSetup;

/**
 * Initializes the SDK.
 */
public final class Initializer {

    /**
     * Initialize the SDK.
     *
     * @param context context.
     */
    public static void initialize(@NonNull Context context) {
        // Call this before any SignInClients method, because those check that setup has run.
        GamesSetup.initialize(context);
    }
}
