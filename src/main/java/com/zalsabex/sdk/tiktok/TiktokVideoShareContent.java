/*
 * Collects video shares built from file paths and presents them as one ShareContent. Builder
 * gathers the paths, build wraps them, and isValid requires every video to pass its own check.
 */
package com.zalsabex.sdk.tiktok;

import android.os.Parcel;

import com.ixtefen.android.share.model.ShareContent;
import com.ixtefen.android.share.model.ShareVideoContent;

import java.util.ArrayList;
import java.util.List;

/**
 * Videos shared to TikTok; j() lists them.
 */
public class TiktokVideoShareContent implements ShareContent {
    private final List<ShareVideoContent> videos;

    private TiktokVideoShareContent(List<ShareVideoContent> videos) {
        this.videos = videos;
    }

    public List<ShareVideoContent> j() {
        return videos;
    }

    @Override
    public boolean isValid() {
        // An empty list is invalid; otherwise a single invalid video, say the second of two, makes
        // the whole content invalid.
        if (videos.isEmpty()) return false;
        for (ShareVideoContent video : videos) {
            if (!video.isValid()) return false;
        }
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(videos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static class Builder {
        private final List<ShareVideoContent> videos = new ArrayList<>();

        public Builder setVideoPath(String path) {
            // Each call adds one video whose text is the given path.
            videos.add(new ShareVideoContent.Builder().setText(path).build());
            return this;
        }

        public TiktokVideoShareContent build() {
            // The builder's own list is handed over without a copy, so paths added after build
            // also appear in the built content.
            return new TiktokVideoShareContent(videos);
        }
    }
}
