// Stand-in for Play Games Services v2's PlayGames (com.google.android.gms:play-services-games-v2), which no registry
// serves: one player account that starts signed out; a test or a runner script signs a player in with signIn, as the
// user would in the Play Games screens. Sign-in answers from that account; a signed-in player's server auth code names
// the server client id and the player, and the player's recall session id names the player. The game's achievements,
// as its Play Console lists them, are added with addAchievement (revealed, or hidden); the signed-in player's progress
// on them is kept.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayGames {
    static volatile Context context;
    private static volatile String playerId;
    private static final Map<String, int[]> achievements = new LinkedHashMap<>(); // id -> {total steps, steps, state}
    private static final Map<String, String> names = new LinkedHashMap<>();

    private PlayGames() {
    }

    public static void signIn(String player) {
        playerId = player;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        if (context == null) throw new IllegalStateException("PlayGamesSdk.initialize has not been called");
        return new GamesSignInClient() {
            @Override
            public Task<AuthenticationResult> isAuthenticated() {
                return Tasks.forResult(new AuthenticationResult(playerId != null));
            }

            @Override
            public Task<AuthenticationResult> signIn() {
                // Never prompts and only reports the current account state, whereas the library
                // shows the sign-in flow.
                return Tasks.forResult(new AuthenticationResult(playerId != null));
            }

            @Override
            public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
                String player = playerId;
                return player == null
                        ? Tasks.forException(new IllegalStateException("The player is not signed in"))
                        : Tasks.forResult("auth-code:" + serverClientId + ":" + player);
            }
        };
    }

    /** An achievement of the game: standard when totalSteps is 0, else incremental; it starts revealed. */
    public static void addAchievement(String id, String name, int totalSteps) {
        addAchievement(id, name, totalSteps, false);
    }

    /** The same, starting hidden when hidden is true: a reveal or an unlock shows it. */
    public static synchronized void addAchievement(String id, String name, int totalSteps, boolean hidden) {
        achievements.put(id, new int[]{totalSteps, 0, hidden ? Achievement.STATE_HIDDEN : Achievement.STATE_REVEALED});
        names.put(id, name);
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return () -> playerTask(playerId);
    }

    public static RecallClient getRecallClient(Activity activity) {
        return () -> playerTask(playerId).onSuccessTask(player -> Tasks.forResult(new RecallAccess("recall-" + player)));
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient() {
            @Override
            public Task<Intent> getAchievementsIntent() {
                return playerTask(playerId).onSuccessTask(player -> Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")));
            }

            @Override
            public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
                // forceReload is ignored, and the data is never stale.
                return playerTask(playerId).onSuccessTask(player -> Tasks.forResult(new AnnotatedData<>(snapshot(), false)));
            }

            @Override
            public void increment(String id, int numSteps) {
                incrementImmediate(id, numSteps);
            }

            @Override
            public Task<Boolean> incrementImmediate(String id, int numSteps) {
                // Also accepted for a standard achievement, where an increment of 1 unlocks it,
                // although the library rejects steps on a standard achievement.
                return change(id, a -> a[1] + numSteps);
            }

            @Override
            public void unlock(String id) {
                unlockImmediate(id);
            }

            @Override
            public Task<Void> unlockImmediate(String id) {
                return change(id, a -> Integer.MAX_VALUE).onSuccessTask(unlocked -> Tasks.forResult(null));
            }

            @Override
            public void reveal(String id) {
                revealImmediate(id);
            }

            @Override
            public Task<Void> revealImmediate(String id) {
                return change(id, a -> {
                    if (a[2] == Achievement.STATE_HIDDEN) a[2] = Achievement.STATE_REVEALED;
                    return a[1];
                }).onSuccessTask(unlocked -> Tasks.forResult(null));
            }

            @Override
            public void setSteps(String id, int numSteps) {
                setStepsImmediate(id, numSteps);
            }

            @Override
            public Task<Boolean> setStepsImmediate(String id, int numSteps) {
                return change(id, a -> Math.max(a[1], numSteps));
            }
        };
    }

    private static Task<String> playerTask(String player) {
        return player == null
                ? Tasks.forException(new IllegalStateException("The player is not signed in"))
                : Tasks.forResult(player);
    }

    /** Sets the steps of an achievement (for a standard one, 1 unlocks it) and answers whether it is unlocked. */
    private static synchronized Task<Boolean> change(String id, java.util.function.ToIntFunction<int[]> steps) {
        if (playerId == null) return Tasks.forException(new IllegalStateException("The player is not signed in"));
        int[] a = achievements.get(id);
        if (a == null) return Tasks.forException(new IllegalArgumentException("Unknown achievement " + id));
        int total = Math.max(a[0], 1);
        a[1] = Math.min(steps.applyAsInt(a), total);
        a[2] = a[1] >= total ? Achievement.STATE_UNLOCKED : a[2];
        return Tasks.forResult(a[2] == Achievement.STATE_UNLOCKED);
    }

    private static synchronized AchievementBuffer snapshot() {
        List<Achievement> list = new ArrayList<>();
        for (Map.Entry<String, int[]> e : achievements.entrySet()) {
            String id = e.getKey(), name = names.get(id);
            int total = e.getValue()[0], steps = e.getValue()[1], state = e.getValue()[2];
            list.add(new Achievement() {
                public String getAchievementId() { return id; }
                public String getName() { return name; }
                // Repeats the name, since addAchievement takes no description.
                public String getDescription() { return name; }
                public int getType() { return total > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD; }
                public int getState() { return state; }
                // A fixed 100 for every achievement, where the library reports each one's XP as
                // set in the Play Console.
                public long getXpValue() { return 100; }
                public int getCurrentSteps() { return steps; }
                public int getTotalSteps() { return total; }
            });
        }
        return new AchievementBuffer(list);
    }
}
