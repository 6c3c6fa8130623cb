/*
 * Signs a player in through a games client and hands back a task completed from a separate
 * TaskCompletionSource by TaskResultForwarder. The sign-in is silent when request.a() is 0 and
 * AppUtils.check(application) is false. If the first attempt fails with a u3.a_2 whose b() is 20,
 * a fresh client is built and the sign-in is repeated once. Clients come from the current activity
 * when the provider has one, otherwise from settings.context.
 */
package app.games.util;

import android.app.Activity;
import android.app.Application;

import app.callbacks.ActivityProvider;
import app.util.AppUtils;

import com.google.android.gms.internal.games_v2.zzy;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

final class GamesAuthenticator implements SignInStrategy {

  private final AudioProcessing settings;
  private final Application application;
  private final ActivityProvider activityProvider;

  GamesAuthenticator(
      Application application,
      ActivityProvider activityProvider,
      AudioProcessing settings) {
    this.application = application;
    this.activityProvider = activityProvider;
    this.settings = settings;
  }

  @Override
  public final Task authenticate(zzy request) {
    // Computed once so that the retry runs in the same silent or interactive mode as the first
    // attempt.
    boolean silent = request.a() == 0 && !AppUtils.check(application);
    GamesClient client = createClient();
    Task task = client.signIn(request, silent);
    TaskCompletionSource completeSource = new TaskCompletionSource();
    task.continueWithTask(
            Executors2.defaultExecutor(),
            previous -> {
              if (previous.isSuccessful()) {
                return previous;
              }
              Exception error = previous.getException();
              // Retry once when the service connection was suspended.
              if ((error instanceof u3.a_2)
                  && ((u3.a_2) error).b() == 20) {
                Logger.log(
                    "GamesAuthenticator",
                    "Service connection suspended during the first sign-in attempt. Trying again.");
                // The retry's outcome, success or failure, is final and is not retried again.
                return createClient().signIn(request, silent);
              }
              return previous;
            })
        .addOnCompleteListener(
            Executors2.defaultExecutor(), new TaskResultForwarder(completeSource));
    return completeSource.getTask();
  }

  private final GamesClient createClient() {
    Activity activity = activityProvider.currentActivity();
    if (activity != null) {
      return ClientFactory.create(activity, settings.options);
    }
    return ClientFactory.create(settings.context, settings.options);
  }

}
