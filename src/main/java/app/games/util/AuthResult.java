/*
 * Immutable outcome of a sign-in: a Status plus a game run token that only the success factory
 * sets. success always uses Status.RESULT_SUCCESS, while failure stores a null token. Equality,
 * hash code and toString all use both fields.
 */
package app.games.util;

import android.app.PendingIntent;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;

import com.google.android.gms.common.api.Status;

final class AuthResult {

  private final Status status;
  private final String gameRunToken;

  private AuthResult(Status status, String gameRunToken) {
    this.status = status;
    this.gameRunToken = gameRunToken;
  }

  public static AuthResult failure(Status status) {
    // A successful status throws IllegalArgumentException here, so a result built by failure never
    // reports isSuccess as true.
    Preconditions.checkArgument(!status.isSuccess());
    return new AuthResult(status, null);
  }

  public static AuthResult success(String gameRunToken) {
    return new AuthResult(Status.RESULT_SUCCESS, gameRunToken);
  }

  public final PendingIntent getResolution() {
    return status.getResolution();
  }

  public final String getGameRunToken() {
    return gameRunToken;
  }

  public final boolean isSuccess() {
    return status.isSuccess();
  }

  @Override
  public final boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof AuthResult)) {
      return false;
    }
    AuthResult result = (AuthResult) other;
    return Objects.equal(status, result.status)
        && Objects.equal(gameRunToken, result.gameRunToken);
  }

  @Override
  public final int hashCode() {
    return Objects.hashCode(status, gameRunToken);
  }

  @Override
  public final String toString() {
    return Objects.toStringHelper(this)
        .add("status", status)
        .add("gameRunToken", gameRunToken)
        .toString();
  }
}
