/*
 * Pairs the application with its ConnectOptions so both can be handed to a ConnectionManager
 * together.
 */
package app.games;

import android.app.Application;

final class ServiceConfig {

    final Application application;

    final ConnectOptions options;

    ServiceConfig(Application application, ConnectOptions connectOptions) {
        this.application = application;
        this.options = connectOptions;
    }
}
