/*
 * Wraps a single image share so it can be passed as ShareContent and written to a Parcel, and
 * counts it valid only when the image is present and valid itself.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareImageContent;

/**
 * Content the TikTok share plugin takes; j() gives its media.
 */
public class TiktokGreenScreenImageShareContent implements ShareContent {
    private final ShareImageContent media;

    public TiktokGreenScreenImageShareContent(ShareImageContent media) {
        this.media = media;
    }

    public ShareImageContent j() {
        return media;
    }

    @Override
    public boolean isValid() {
        return media != null && media.isValid();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(media, flags);
    }

    @Override
    public int describeContents() {
        // 0 marks that the parcel holds no file descriptors.
        return 0;
    }
}
