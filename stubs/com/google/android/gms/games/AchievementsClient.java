// Stand-in for Play Games Services v2's AchievementsClient (com.google.android.gms:play-services-games-v2), which no
// registry serves.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

public interface AchievementsClient {
    Task<Intent> getAchievementsIntent();

    Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload);

    void increment(String id, int numSteps);

    Task<Boolean> incrementImmediate(String id, int numSteps);

    void unlock(String id);

    Task<Void> unlockImmediate(String id);

    void reveal(String id);

    Task<Void> revealImmediate(String id);

    void setSteps(String id, int numSteps);

    Task<Boolean> setStepsImmediate(String id, int numSteps);
}
