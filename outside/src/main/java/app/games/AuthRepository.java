/*
 * Implements SignInClient by delegating. Token requests are wrapped in a TokenRequest and run
 * through the ApiCaller. isSignedIn returns the task from getServerAuthCode and isAutoSignIn the
 * task from refreshToken, both unchanged.
 */
package app.games;

import com.google.android.gms.tasks.Task;

import gms.signin.BoolValue;
import gms.signin.SignInClient;

public final class AuthRepository implements SignInClient {
    private final AuthClient api;
    private final ApiCaller client;

    public AuthRepository(AuthClient api, ApiCaller caller) {
        this.api = api;
        this.client = caller;
    }

    @Override
    public final Task<String> getToken(String accessToken, boolean isFirst) {
        // Both arguments travel inside the request object, and the call's task is returned as is.
        return client.call(new TokenRequest(accessToken, isFirst));
    }

    @Override
    public final Task<BoolValue> isSignedIn() {
        return api.getServerAuthCode();
    }

    @Override
    public final Task<BoolValue> isAutoSignIn() {
        return api.refreshToken();
    }
}
