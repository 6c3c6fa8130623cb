/*
 * Sends a ConnectRequest with a flag and returns the pending Task.
 */
package app.games;

import com.google.android.gms.tasks.Task;

public interface ConnectRequester {
    Task requestConnect(ConnectRequest request, boolean param);
}
