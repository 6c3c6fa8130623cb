/*
 * Holds the text and count of video content to share and carries them across a Parcel; instances
 * come from the Builder or the CREATOR.
 */
package com.ixtefen.android.share.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ShareVideoContent implements ShareContent {
    private final String text;
    private final int count;

    public String getText() {
        return text;
    }

    public int getCount() {
        return count;
    }

    @Override
    public boolean isValid() {
        // Only a positive count passes here, so empty text with count -1 is invalid, unlike the
        // image content's nonzero rule.
        return !TextUtils.isEmpty(text) || count > 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(count);
    }

    private ShareVideoContent(String text, int count) {
        this.text = text;
        this.count = count;
    }

    /**
     * Sets only text, so built content has count 0 and is valid only with non-empty text.
     */
    public static final class Builder {
        private String text;
        private int count = 0;

        public ShareVideoContent build() {
            return new ShareVideoContent(text, count);
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }
    }

    /**
     * Must read text then count, matching writeToParcel.
     */
    protected ShareVideoContent(Parcel in) {
        text = in.readString();
        count = in.readInt();
    }

    public static final Parcelable.Creator<ShareVideoContent> CREATOR = new Parcelable.Creator<ShareVideoContent>() {
        @Override
        public ShareVideoContent createFromParcel(Parcel in) {
            return new ShareVideoContent(in);
        }

        @Override
        public ShareVideoContent[] newArray(int size) {
            return new ShareVideoContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
