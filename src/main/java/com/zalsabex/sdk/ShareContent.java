/*
 * Holds what is to be shared (title, description, image URL, link, message, type, app id and
 * optional image bytes). The nested builder writes straight into one instance and hands that same
 * instance back from build, while the getters only read it.
 */
package com.zalsabex.sdk;

public class ShareContent {
    protected String title;
    protected String description;
    protected String imageUrl;
    protected String link;

    protected int type = 0;
    protected String message = "";
    protected int appId = 0;
    /**
     * imageData stays null and dataLength stays 0 unless the byte-array builder constructor is
     * used.
     */
    protected byte[] imageData = null;
    protected int dataLength = 0;

    public String getImageUrl() {
        return imageUrl;
    }
    public int getAppId() {
        return appId;
    }
    public String getMessage() {
        return message;
    }
    public int getType() {
        return type;
    }
    public int getDataLength() {
        return dataLength;
    }
    public byte[] getImageData() {
        return imageData;
    }
    public String getDescription() {
        return description;
    }
    public String getTitle() {
        return title;
    }

    public static class ShareContentBuilder {
        private final ShareContent content;

        /**
         * dataLength is taken from imageData.length, so a null array throws NullPointerException;
         * a 2048-byte image gives dataLength 2048. The array reference is stored as given.
         */
        public ShareContentBuilder(byte[] imageData, int appId) {
            content = new ShareContent();
            content.type = 0;
            content.imageData = imageData;
            content.appId = appId;
            content.dataLength = imageData.length;
            content.link = "";
        }

        public ShareContentBuilder(int appId) {
            content = new ShareContent();
            content.type = 0;
            content.appId = appId;
            content.link = "";
        }

        /**
         * Returns the same instance on every call, so setters called after build still change
         * content already handed out.
         */
        public ShareContent build() {
            return content;
        }

        public ShareContentBuilder setLink(String link) {
            content.link = link;
            return this;
        }

        public ShareContentBuilder setImageUrl(String imageUrl) {
            content.imageUrl = imageUrl;
            return this;
        }

        public ShareContentBuilder setMessage(String message) {
            content.message = message;
            return this;
        }

        /**
         * Passing a null Integer throws NullPointerException when it is unboxed into the int
         * field.
         */
        public ShareContentBuilder setType(Integer type) {
            content.type = type;
            return this;
        }

        public ShareContentBuilder setDescription(String description) {
            content.description = description;
            return this;
        }

        public ShareContentBuilder setTitle(String title) {
            content.title = title;
            return this;
        }
    }

}
