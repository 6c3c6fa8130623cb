/*
 * Holds the text, count and optional image path of image content to be shared, and carries them
 * across a Parcel. The Builder sets text and image path, assigning the path after construction.
 * The Parcel constructor reads the fields back in the order writeToParcel wrote them.
 */
package com.ixtefen.android.share.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class ShareImageContent implements ShareContent {

    private final String text;
    private final int count;
    private String imagePath;

    public ShareImageContent(String text, int count) {
        this.text = text;
        this.count = count;
    }

    public String getText() {
        return text;
    }

    public int getCount() {
        return count;
    }

    /** The picture's file path, set by the builder's setImagePath. */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * True when an image path is set or count is nonzero, so a negative count also passes.
     */
    public boolean hasImage() {
        return !TextUtils.isEmpty(imagePath) || count != 0;
    }

    @Override
    public boolean isValid() {
        // Needs non-empty text or a nonzero count. Objects from the Builder always have count 0,
        // so for them only the text decides.
        return !TextUtils.isEmpty(text) || count != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor: text, count, then imagePath.
        dest.writeString(text);
        dest.writeInt(count);
        dest.writeString(imagePath);
    }

    /**
     * Has no count setter, so count stays 0 in every built object.
     */
    public static final class Builder {
        private String text;
        private int count = 0;
        private String imagePath;

        public ShareImageContent build() {
            ShareImageContent content = new ShareImageContent(text, count);
            content.imagePath = imagePath;
            return content;
        }

        public Builder setImagePath(String imagePath) {
            this.imagePath = imagePath;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }
    }

    /**
     * Reads text, count, then imagePath, in the order writeToParcel writes them; reordering either
     * side shifts every field.
     */
    protected ShareImageContent(Parcel in) {
        text = in.readString();
        count = in.readInt();
        imagePath = in.readString();
    }

    public static final Parcelable.Creator<ShareImageContent> CREATOR = new Parcelable.Creator<ShareImageContent>() {
        @Override
        public ShareImageContent createFromParcel(Parcel in) {
            return new ShareImageContent(in);
        }

        @Override
        public ShareImageContent[] newArray(int size) {
            return new ShareImageContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
