/*
 * Single-method contract that starts a sign-in from a request and returns its task.
 */
package app.games.util;

import com.google.android.gms.internal.games_v2.zzy;
import com.google.android.gms.tasks.Task;

interface SignInStrategy {
  Task authenticate(zzy request);
}
