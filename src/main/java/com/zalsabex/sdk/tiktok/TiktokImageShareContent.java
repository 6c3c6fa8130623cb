/*
 * Wraps a list of image shares as one ShareContent that is written to a Parcel as a typed list.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;

import com.ixtefen.android.share.model.ShareContent;
import java.util.List;
import com.ixtefen.android.share.model.ShareImageContent;

/**
 * Content the TikTok share plugin takes; j() gives its media.
 */
public class TiktokImageShareContent implements ShareContent {
    private final List<ShareImageContent> media;

    public TiktokImageShareContent(List<ShareImageContent> media) {
        this.media = media;
    }

    public List<ShareImageContent> j() {
        return media;
    }

    @Override
    public boolean isValid() {
        // Only the list's size is checked: one image makes the content valid, whatever that
        // image's own isValid says.
        return !media.isEmpty();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(media);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
