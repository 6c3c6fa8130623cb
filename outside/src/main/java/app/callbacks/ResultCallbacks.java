/*
 * Gives each listener callback shown here an empty body, so a subclass overrides only the
 * callbacks it expects, and the rest arrive and are silently dropped. DataHolder arguments that
 * reach these defaults are not closed here.
 */
package app.callbacks;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.drive.Contents;

public abstract class ResultCallbacks extends ResultListener {

  /**
   * Left empty like the others, so a subclass that never loads games needs no override.
   */
  @Override
  public void onGamesLoaded(DataHolder response) {

  }

  @Override
  public void onFailure(int statusCode, String contentsId) {
    ;
  }

  @Override
  public void onSnapshotsLoaded(DataHolder response) {
    ;
  }

  @Override
  public void onContentsLoaded(DataHolder response) {
    ;
  }

  @Override
  public void onRecordsLoaded(DataHolder statusCode) {
    ;
  }

  @Override
  public void onLeaderboardsLoaded(DataHolder statusCode) {
    ;
  }

  @Override
  public void onSnapshotContents(DataHolder statusCode, Contents contents2) {
    ;
  }

  @Override
  public void onBlocksLoaded(DataHolder statusCode) {
    ;
  }

  @Override
  public void onStatusMessage(int statusCode, String contentsId) {
    ;
  }

  /**
   * Receives a metadata holder, a snapshot id and three Contents; the default ignores all of them.
   */
  @Override
  public void onSnapshotCommitted(DataHolder metadata, String snapshotId, Contents oldContents, Contents conflictContents, Contents resolvedContents) {
    ;
  }

  @Override
  public void onPairLoaded(DataHolder metadata, DataHolder buffer) {
    ;
  }

  @Override
  public void onCompleted() {
    ;
  }

  /**
   * AchievementsTaskCallback replaces this default to complete its task.
   */
  @Override
  public void onAchievementsLoaded(DataHolder statusCode) {
    ;
  }

  /**
   * StatusStringTaskCallback replaces this default, using the Status to choose between a result
   * and an exception.
   */
  @Override
  public void onStatusResult(Status state, String leaderboardIndex) {
    ;
  }

  @Override
  public void onMatchesLoaded(DataHolder statusCode) {
    ;
  }

  @Override
  public void onInvitationsLoaded(DataHolder statusCode) {
    ;
  }

  @Override
  public void onPlayerLoaded(DataHolder statusCode) {
    ;
  }
}
