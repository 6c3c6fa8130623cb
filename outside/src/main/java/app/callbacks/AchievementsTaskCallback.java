/*
 * Completes a Tasks completion source from an achievements load callback. A failing status is
 * reported through StatusResultHandler and the holder is closed; otherwise the holder is wrapped
 * in an AchievementBuffer inside an AchievementLoadResult.
 */
package app.callbacks;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.TaskCompletionSource;

import results.AchievementLoadResult;
import results.StatusResultHandler;

final class AchievementsTaskCallback extends ResultCallbacks {

  private final TaskCompletionSource taskSource;

  AchievementsTaskCallback(TaskCompletionSource taskCompletionSource) {
    taskSource = taskCompletionSource;
  }

  @Override
  public final void onAchievementsLoaded(DataHolder response) {
    int statusCode = response.s2();
    // Only status 0 and 3 carry usable data; anything else fails the task.
    if (statusCode != 0 && statusCode != 3) {
      StatusResultHandler.report(taskSource, statusCode);
      response.close();
      return;
    }

    // The holder is not closed on this path, because the buffer handed to the task result wraps
    // it.
    AchievementBuffer achBuffer = new AchievementBuffer(response);
    // Status 3 sets the flag and status 0 clears it.
    boolean fromCache = statusCode == 3;
    AchievementLoadResult result = new AchievementLoadResult(achBuffer, fromCache);
    taskSource.setResult(result);
  }
}
