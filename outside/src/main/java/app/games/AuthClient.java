/*
 * Operations for connecting, signing out, refreshing and fetching a server auth code, each
 * answered later as a Task.
 */
package app.games;

import com.google.android.gms.tasks.Task;

public interface AuthClient {
    Task connect(ConnectParams params);

    Task signOut();

    Task refreshToken();

    Task getServerAuthCode();
}
