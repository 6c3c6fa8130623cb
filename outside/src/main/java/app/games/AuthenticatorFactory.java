/*
 * Lazily builds one process-wide AuthClient for the application and caches it in an atomic
 * reference. The client is wired from a ConnectOptions with type 9 and the app's package name, the
 * shared GamesRepository, the shared executor and a ConnectionManager.
 */
package app.games;

import android.app.Application;

import java.util.concurrent.atomic.AtomicReference;

import app.common.Checks;
import exec.ExecutorHolder;
import internal.GamesRepository;

public final class AuthenticatorFactory {
    private static final AtomicReference<AuthClient> instance = new AtomicReference<>();

    public static AuthClient getInstance(Application application) {
        AuthClient authenticator = (AuthClient) instance.get();
        if (authenticator != null) {
            return authenticator;
        } else {
            ConnectOptionsBuilder builder = ConnectOptions.builder();
            builder.setType(9);
            builder.setPackageName(application.getPackageName());
            ConnectOptions connectOptions = builder.build();

            GamesRepository repository = GamesRepository.get(application);
            AuthClientImpl newAuthenticator = new AuthClientImpl(application, repository, ExecutorHolder.get(),
                    new ConnectionManager(application, repository, new ServiceConfig(application, connectOptions)));

            // Concurrent callers may each build a client, but only the first compareAndSet
            // succeeds. A losing thread leaves the loop once it sees a stored value, and every
            // caller returns the stored instance, not its own.
            while (!instance.compareAndSet(null, newAuthenticator)) {
                if (instance.get() != null) {
                    break;
                }
            }
            return Checks.checkNotNull((AuthClient) instance.get());
        }
    }
}
