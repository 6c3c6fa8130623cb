/*
 * Declares a parcelable read-only view of an item: names and identifiers, image URIs and
 * deprecated URL strings, counts and flags, plus nested Subitem, FriendsVisibility and EventRecord
 * values.
 */
package gms.signin;

import android.net.Uri;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.android.gms.common.annotation.KeepName;
import com.google.android.gms.common.util.VisibleForTesting;

/**
 * Parcelable item details.
 */
@VisibleForTesting
public interface ItemInfo extends Parcelable {
    /**
     * Only getName, getId and getKey carry NonNull here, so callers should not assume the other
     * object getters return non-null values.
     */
    @NonNull
    String getName();

    @NonNull
    String getId();

    String getTitle();

    String getTag();

    Uri getImageUri();

    Uri getHeroUri();

    String getCategoryName();

    @Deprecated
    @KeepName
    String getIconImageUrl();

    @Deprecated @KeepName String getHiResImageUrl();

    @Deprecated @KeepName String getBannerImageLandscapeUrl();

    @Deprecated @KeepName String getBannerImagePortraitUrl();

    Uri getLogoUri();

    long getCount();

    boolean isLocked();

    long getSize();

    Subitem getSubitem();

    FriendsVisibility getVisibility();

    EventRecord getRecord();

    boolean isFlagged();

    Uri getThumbnailUri();

    @NonNull
    String getKey();
}
