/*
 * Declares a parcelable read-only view of a game: identifiers and labels, descriptive text, image
 * URIs with deprecated URL string forms, and status flags such as installed, muted, playable and
 * verified.
 */
package gms.signin;

import android.net.Uri;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepName;

/**
 * Parcelable game details.
 */
public interface GameInfo extends Parcelable {
    /**
     * Every getter here that returns an object is annotated NonNull, unlike ItemInfo where only
     * three are; the rest return primitives.
     */
    int getCategory();

    @NonNull
    String getDescription();

    @Deprecated
    @NonNull
    @KeepName
    String getFeaturedImageUrl();

    @Deprecated
    @NonNull
    @KeepName
    String getHiResImageUrl();

    @Deprecated
    @KeepName
    @NonNull
    String getIconImageUrl();

    @Deprecated
    boolean isHidden();

    @NonNull
    String getAppId();

    @NonNull
    String getLabel();

    @NonNull
    String getPackageName();

    @Deprecated
    boolean isEnabled();

    @NonNull
    String getSnippet();

    @NonNull
    Uri getThumbnailUri();

    @NonNull
    Uri getFeaturedImage();

    @NonNull
    String getGameId();

    /**
     * Returns a boolean despite its name.
     */
    boolean getPriority();

    @NonNull
    Uri getClientUri();

    int getRank();

    boolean isFree();

    boolean isInstalled();

    boolean isMuted();

    boolean isEligible();

    @NonNull
    String getSubtitle();

    @NonNull
    String getAccountName();

    boolean isPlayable();

    boolean isVerified();
}
