package gms.signin;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

/**
 * Client for the sign-in state and tokens.
 */
public interface SignInClient {
    @NonNull
    Task<String> getToken(@NonNull String clientId, boolean forceRefresh);

    /**
     * Both answers arrive as a BoolValue; read getValue when the task completes.
     */
    @NonNull Task<BoolValue> isSignedIn();
    @NonNull Task<BoolValue> isAutoSignIn();
}
