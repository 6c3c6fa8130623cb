/*
 * Holds one process-wide authenticator that pairs an ActivityWatcher with the shared AuthClient
 * from AuthenticatorFactory. getInstance creates it lazily using the same compare-and-set race as
 * the factory. startWatching starts the watcher, and getApi gives code in the package access to
 * the AuthClient.
 */
package app.games;

import android.app.Application;

import java.util.concurrent.atomic.AtomicReference;

import app.common.Checks;

public final class GamesAuthenticator {
    private static final AtomicReference instance = new AtomicReference();

    private final ActivityWatcher watcher;

    private final AuthClient api;

    static GamesAuthenticator getInstance(Application application) {
        GamesAuthenticator instance = (GamesAuthenticator) GamesAuthenticator.instance.get();
        if (instance != null) {
            return instance;
        } else {
            GamesAuthenticator newInstance = new GamesAuthenticator(application, AuthenticatorFactory.getInstance(application));

            // A thread that loses the race drops its own instance, whose watcher was built here
            // but is not started by this class.
            while (!GamesAuthenticator.instance.compareAndSet(null, newInstance)) {
                if (GamesAuthenticator.instance.get() != null) {
                    break;
                }
            }
            return Checks.checkNotNull((GamesAuthenticator) GamesAuthenticator.instance.get());
        }
    }

    GamesAuthenticator(Application application, AuthClient api) {
        // The watcher is given this authenticator before api is assigned.
        this.watcher = new ActivityWatcher(this, application, null);
        this.api = api;
    }

    /**
     * Starts the activity watcher.
     */
    public final void startWatching() {
        GamesLogger.debug("AutomaticGamesAuthenticator", "startWatching()");
        ActivityWatcher.start(watcher);
    }

    static AuthClient getApi(GamesAuthenticator gamesAuthenticator) {
        return gamesAuthenticator.api;
    }
}
