/*
 * Exposes Play Games achievements to Unity through an AchievementsClient obtained from SdkUnity's
 * current game activity on every call. Increment, unlock, reveal and set-steps come in two forms.
 * The plain form fires the client call and returns only an error string or null. The Immediate
 * form fills a result object in task listeners and passes it, serialized by the shared Gson, to
 * the registered ICallback along with the caller's requestId. Show and load exist only in that
 * callback form. A missing activity is reported the same way as a failure.
 */
package com.ixtefen.sdkunity;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Google Play Games Services (PGS) Plugin for Unity
 */
public class PGS {
    /**
     * One Gson instance shared by all dispatchers. With default settings Gson omits null fields,
     * so a successful result's JSON has no errorMessage key at all.
     */
    private static final Gson gson = new Gson();
    
    /**
     * Callback interface for achievement operations
     */
    public interface ICallback {
        /**
         * Each method receives the caller's requestId unchanged and the result object as JSON.
         * Tasks can finish in any order, so the requestId is what ties an answer to its request.
         */
        void onShowAchievements(long requestId, String json);
        void onLoadAchievements(long requestId, String json);
        void onIncrementAchievementImmediate(long requestId, String json);
        void onUnlockAchievementImmediate(long requestId, String json);
        void onRevealAchievementImmediate(long requestId, String json);
        void onSetAchievementStepsImmediate(long requestId, String json);
    }
    
    /**
     * Null until setCallback runs; while it is null, every send* dispatcher discards its result,
     * including failures.
     */
    private ICallback callback;
    
    /**
     * Get AchievementsClient instance
     */
    private AchievementsClient getAchievementsClient() {
        // Fetched fresh on each call, so the client follows whichever activity SdkUnity currently
        // reports. Every caller turns a null here into the "AchievementsClient is null" error.
        Activity activity = SdkUnity.getGameActivity();
        if (activity == null) {
            return null;
        }
        return PlayGames.getAchievementsClient(activity);
    }
    
    // ================== Result Classes ==================
    
    /**
     * Result for show achievements operation
     */
    public static class ShowAchievementsResult {
        /**
         * true only when the achievements UI was launched; it says nothing about when the player
         * closes it.
         */
        @SerializedName("success")
        public boolean success;
        
        @SerializedName("errorMessage")
        public String errorMessage;
    }
    
    /**
     * Result for load achievements operation
     */
    public static class LoadAchievementsResult {
        @SerializedName("success")
        public boolean success;
        
        /**
         * Filled only on success. On failure it stays null and is left out of the JSON.
         */
        @SerializedName("achievements")
        public List<AchievementInfo> achievements;
        
        /**
         * Copied from AnnotatedData.isStale(), which Play Games sets when the returned data is
         * cached and may be out of date.
         */
        @SerializedName("isStale")
        public boolean isStale;
        
        @SerializedName("errorMessage")
        public String errorMessage;
    }
    
    /**
     * Achievement information
     */
    public static class AchievementInfo {
        /**
         * A plain copy of one Achievement, made so that the data outlives the AchievementBuffer it
         * came from.
         */
        @SerializedName("achievementId")
        public String achievementId;
        
        @SerializedName("name")
        public String name;
        
        @SerializedName("description")
        public String description;
        
        /**
         * type and state hold the raw Achievement integer constants exactly as Play Games returns
         * them.
         */
        @SerializedName("type")
        public int type;
        
        @SerializedName("state")
        public int state;
        
        @SerializedName("xpValue")
        public long xpValue;
        
        /**
         * Both step fields stay 0 for non-incremental achievements, because loadAchievements fills
         * them only for TYPE_INCREMENTAL.
         */
        @SerializedName("currentSteps")
        public int currentSteps;
        
        @SerializedName("totalSteps")
        public int totalSteps;
    }
    
    /**
     * Result for basic achievement operations
     */
    public static class AchievementResult {
        /**
         * Shared by the four Immediate operations. achievementId is echoed on every path,
         * including the missing-client error, so the receiver can tell which achievement a reply
         * concerns.
         */
        @SerializedName("success")
        public boolean success;
        
        @SerializedName("achievementId")
        public String achievementId;
        
        /**
         * Increment and set-steps take this from the task's Boolean. Unlock success forces it
         * true, and reveal leaves it at the default false.
         */
        @SerializedName("isUnlocked")
        public boolean isUnlocked;
        
        @SerializedName("errorMessage")
        public String errorMessage;
    }
    
    // ================== Callback Dispatchers ==================
    
    private void sendShowResult(long requestId, ShowAchievementsResult result) {
        // All six dispatchers share this shape: serialize with the shared Gson and call the
        // matching ICallback method, or drop the result when no callback is set.
        if (callback != null) {
            callback.onShowAchievements(requestId, gson.toJson(result));
        }
    }
    
    private void sendLoadResult(long requestId, LoadAchievementsResult result) {
        if (callback != null) {
            callback.onLoadAchievements(requestId, gson.toJson(result));
        }
    }
    
    private void sendIncrementResult(long requestId, AchievementResult result) {
        if (callback != null) {
            callback.onIncrementAchievementImmediate(requestId, gson.toJson(result));
        }
    }
    
    private void sendUnlockResult(long requestId, AchievementResult result) {
        if (callback != null) {
            callback.onUnlockAchievementImmediate(requestId, gson.toJson(result));
        }
    }
    
    private void sendRevealResult(long requestId, AchievementResult result) {
        if (callback != null) {
            callback.onRevealAchievementImmediate(requestId, gson.toJson(result));
        }
    }
    
    private void sendSetStepsResult(long requestId, AchievementResult result) {
        if (callback != null) {
            callback.onSetAchievementStepsImmediate(requestId, gson.toJson(result));
        }
    }
    
    /**
     * Set the callback for achievement operations
     */
    public void setCallback(ICallback callback) {
        // Replaces any earlier callback. Passing null silences every later asynchronous result.
        this.callback = callback;
    }
    
    // ================== Basic Achievement Functions ==================
    
    /**
     * Show the native achievements UI
     * @param requestId Request ID for tracking
     * @param requestCode Activity result request code
     */
    public void showAchievements(final long requestId, final int requestCode) {
        // A missing client is reported synchronously through the same callback path, before any
        // task starts.
        AchievementsClient client = getAchievementsClient();
        if (client == null) {
            ShowAchievementsResult error = new ShowAchievementsResult();
            error.success = false;
            error.errorMessage = "AchievementsClient is null";
            sendShowResult(requestId, error);
            return;
        }
        
        // The intent arrives asynchronously. Exactly one of the two listeners below runs and
        // reports to the callback.
        client.getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        ShowAchievementsResult result = new ShowAchievementsResult();
                        // Read again inside the listener because the activity from the start of
                        // the call may be gone by the time the task completes. requestCode
                        // identifies this launch in that activity's activity-result handling.
                        Activity activity = SdkUnity.getGameActivity();
                        if (activity != null && intent != null) {
                            activity.startActivityForResult(intent, requestCode);
                            result.success = true;
                        } else {
                            result.success = false;
                            result.errorMessage = "Activity or intent is null";
                        }
                        // Sent right after the launch, so success means the UI was started, not
                        // that it was dismissed.
                        sendShowResult(requestId, result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        ShowAchievementsResult result = new ShowAchievementsResult();
                        result.success = false;
                        result.errorMessage = e.getMessage();
                        sendShowResult(requestId, result);
                    }
                });
    }
    
    /**
     * Load achievements data
     * @param requestId Request ID for tracking
     * @param forceReload If true, force reload from server
     */
    public void loadAchievements(final long requestId, boolean forceReload) {
        AchievementsClient client = getAchievementsClient();
        if (client == null) {
            LoadAchievementsResult error = new LoadAchievementsResult();
            error.success = false;
            error.errorMessage = "AchievementsClient is null";
            sendLoadResult(requestId, error);
            return;
        }
        
        // With forceReload true the client fetches from the server; with false it may answer from
        // cached data, which isStale then flags.
        client.load(forceReload)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<AchievementBuffer> loadResult) {
                        LoadAchievementsResult result = new LoadAchievementsResult();
                        result.success = true;
                        result.isStale = loadResult.isStale();
                        result.achievements = new ArrayList<>();
                        
                        // A null buffer still yields success, with an empty achievements list.
                        AchievementBuffer buffer = loadResult.get();
                        if (buffer != null) {
                            Iterator<Achievement> iterator = buffer.iterator();
                            while (iterator.hasNext()) {
                                Achievement achievement = iterator.next();
                                AchievementInfo info = new AchievementInfo();
                                info.achievementId = achievement.getAchievementId();
                                info.name = achievement.getName();
                                info.description = achievement.getDescription();
                                info.type = achievement.getType();
                                info.state = achievement.getState();
                                info.xpValue = achievement.getXpValue();
                                
                                // Step counts are only meaningful for incremental achievements, so
                                // the others keep the default 0.
                                if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                                    info.currentSteps = achievement.getCurrentSteps();
                                    info.totalSteps = achievement.getTotalSteps();
                                }
                                
                                result.achievements.add(info);
                            }
                            // Released only after every Achievement has been copied into an
                            // AchievementInfo, because objects read from a released buffer are no
                            // longer valid.
                            buffer.release();
                        }
                        sendLoadResult(requestId, result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LoadAchievementsResult result = new LoadAchievementsResult();
                        result.success = false;
                        result.errorMessage = e.getMessage();
                        sendLoadResult(requestId, result);
                    }
                });
    }
    
    /**
     * Increment an achievement
     * @param achievementId Achievement unique identifier
     * @param numSteps Number of steps to increment
     * @return Error message if failed, null if successful
     */
    public String incrementAchievement(String achievementId, int numSteps) {
        // Fire-and-forget: returns null as soon as the request is handed to the client, so a later
        // server failure is never reported. Only a missing client yields a non-null string.
        AchievementsClient client = getAchievementsClient();
        if (client == null) {
            return "AchievementsClient is null";
        }
        
        client.increment(achievementId, numSteps);
        return null;
    }
    
    /**
     * Increment an achievement (immediate execution)
     * @param requestId Request ID for tracking
     * @param achievementId Achievement unique identifier
     * @param numSteps Number of steps to increment
     */
    public void incrementAchievementImmediate(final long requestId, final String achievementId, int numSteps) {
        // Same increment as incrementAchievement, but the task's outcome is reported to
        // onIncrementAchievementImmediate under requestId.
        AchievementsClient client = getAchievementsClient();
        if (client == null) {
            AchievementResult error = new AchievementResult();
            error.success = false;
            error.errorMessage = "AchievementsClient is null";
            error.achievementId = achievementId;
            sendIncrementResult(requestId, error);
            return;
        }
        
        client.incrementImmediate(achievementId, numSteps)
                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        AchievementResult result = new AchievementResult();
                        result.success = true;
                        result.achievementId = achievementId;
                        // A null Boolean counts as not unlocked. For example, Boolean.TRUE gives
                        // isUnlocked true, while null or FALSE give false.
                        result.isUnlocked = aBoolean != null && aBoolean;
                        sendIncrementResult(requestId, result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AchievementResult result = new AchievementResult();
                        result.success = false;
                        result.errorMessage = e.getMessage();
                        result.achievementId = achievementId;
                        sendIncrementResult(requestId, result);
                    }
                });
    }
    
    /**
     * Unlock an achievement
     * @param achievementId Achievement unique identifier
     * @return Error message if failed, null if successful
     */
    public String unlockAchievement(String achievementId) {
        // Fire-and-forget like incrementAchievement: null means only that a client existed, not
        // that the unlock succeeded.
        AchievementsClient client = getAchievementsClient();
        if (client == null) {
            return "AchievementsClient is null";
        }
        
        client.unlock(achievementId);
        return null;
    }
    
    /**
     * Unlock an achievement (immediate execution)
     * @param requestId Request ID for tracking
     * @param achievementId Achievement unique identifier
     */
    public void unlockAchievementImmediate(final long requestId, final String achievementId) {
        // Reports through onUnlockAchievementImmediate once the unlock task settles, or at once
        // when no client is available.
        AchievementsClient client = getAchievementsClient();
        if (client == null) {
            AchievementResult error = new AchievementResult();
            error.success = false;
            error.errorMessage = "AchievementsClient is null";
            error.achievementId = achievementId;
            sendUnlockResult(requestId, error);
            return;
        }
        
        client.unlockImmediate(achievementId)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        AchievementResult result = new AchievementResult();
                        result.success = true;
                        // The task yields Void, so a successful unlock is taken to mean the
                        // achievement is unlocked.
                        result.isUnlocked = true;
                        result.achievementId = achievementId;
                        sendUnlockResult(requestId, result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AchievementResult result = new AchievementResult();
                        result.success = false;
                        // Set explicitly even though false is already the default, so a failed
                        // unlock always reads as still locked.
                        result.isUnlocked = false;
                        result.errorMessage = e.getMessage();
                        result.achievementId = achievementId;
                        sendUnlockResult(requestId, result);
                    }
                });
    }
    
    /**
     * Reveal a hidden achievement
     * @param achievementId Achievement unique identifier
     * @return Error message if failed, null if successful
     */
    public String revealAchievement(String achievementId) {
        // Fire-and-forget: null means only that the reveal request was handed to a client.
        AchievementsClient client = getAchievementsClient();
        if (client == null) {
            return "AchievementsClient is null";
        }
        
        client.reveal(achievementId);
        return null;
    }
    
    /**
     * Reveal a hidden achievement (immediate execution)
     * @param requestId Request ID for tracking
     * @param achievementId Achievement unique identifier
     */
    public void revealAchievementImmediate(final long requestId, final String achievementId) {
        // Reports through onRevealAchievementImmediate once the reveal task settles, or at once
        // when no client is available.
        AchievementsClient client = getAchievementsClient();
        if (client == null) {
            AchievementResult error = new AchievementResult();
            error.success = false;
            error.errorMessage = "AchievementsClient is null";
            error.achievementId = achievementId;
            sendRevealResult(requestId, error);
            return;
        }
        
        client.revealImmediate(achievementId)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        AchievementResult result = new AchievementResult();
                        result.success = true;
                        // isUnlocked is not set and stays false, since revealing does not unlock.
                        result.achievementId = achievementId;
                        sendRevealResult(requestId, result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AchievementResult result = new AchievementResult();
                        result.success = false;
                        result.errorMessage = e.getMessage();
                        result.achievementId = achievementId;
                        sendRevealResult(requestId, result);
                    }
                });
    }
    
    /**
     * Set achievement steps
     * @param achievementId Achievement unique identifier
     * @param numSteps Number of steps
     * @return Error message if failed, null if successful
     */
    public String setAchievementSteps(String achievementId, int numSteps) {
        // Fire-and-forget: null means only that a client received the request, not that the steps
        // were stored.
        AchievementsClient client = getAchievementsClient();
        if (client == null) {
            return "AchievementsClient is null";
        }
        
        client.setSteps(achievementId, numSteps);
        return null;
    }
    
    /**
     * Set achievement steps (immediate execution)
     * @param requestId Request ID for tracking
     * @param achievementId Achievement unique identifier
     * @param numSteps Number of steps
     */
    public void setAchievementStepsImmediate(final long requestId, final String achievementId, int numSteps) {
        // Reports through onSetAchievementStepsImmediate once the task settles, or at once when no
        // client is available.
        AchievementsClient client = getAchievementsClient();
        if (client == null) {
            AchievementResult error = new AchievementResult();
            error.success = false;
            error.errorMessage = "AchievementsClient is null";
            error.achievementId = achievementId;
            sendSetStepsResult(requestId, error);
            return;
        }
        
        client.setStepsImmediate(achievementId, numSteps)
                .addOnSuccessListener(new OnSuccessListener<Boolean>() {
                    @Override
                    public void onSuccess(Boolean aBoolean) {
                        AchievementResult result = new AchievementResult();
                        result.success = true;
                        result.achievementId = achievementId;
                        // As with increment, a null Boolean counts as not unlocked and TRUE as
                        // unlocked.
                        result.isUnlocked = aBoolean != null && aBoolean;
                        sendSetStepsResult(requestId, result);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        AchievementResult result = new AchievementResult();
                        result.success = false;
                        // The failure message comes from the exception, and achievementId is still
                        // echoed so the receiver can match the reply.
                        result.errorMessage = e.getMessage();
                        result.achievementId = achievementId;
                        sendSetStepsResult(requestId, result);
                    }
                });
    }
}
