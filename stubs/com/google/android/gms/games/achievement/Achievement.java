// Stand-in for Play Games Services v2's Achievement (com.google.android.gms:play-services-games-v2), which no
// registry serves.
package com.google.android.gms.games.achievement;

public interface Achievement {
    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;
    int STATE_HIDDEN = 2;
    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    String getAchievementId();

    String getName();

    String getDescription();

    int getType();

    int getState();

    long getXpValue();

    int getCurrentSteps();

    int getTotalSteps();
}
