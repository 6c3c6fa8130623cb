package com.zalsabex.sdk;

/**
 * Share payload built through ShareRequestBuilder. Link, title and imageUrl stay null unless set.
 * Message and caption default to empty strings.
 */
public class ShareRequest {

    /**
     * The Media type.
     */
    protected int mediaType = 0;
    /**
     * The Message.
     */
    protected String message = "";
    /**
     * The Link.
     */
    protected String link;
    /**
     * The Caption.
     */
    protected String caption;
    /**
     * The Image data.
     */
    protected byte[] imageData = null;
    /**
     * The Title.
     */
    protected String title;
    /**
     * The Scope.
     */
    protected int scope = 0;
    /**
     * The Image url.
     */
    protected String imageUrl;
    /**
     * The Image length.
     */
    protected int imageLength = 0;

    /**
     * The type Share request builder.
     */
    public static class ShareRequestBuilder {

        /**
         * Each builder owns one instance, and build returns that same object. Setter calls made
         * after build still change the request already returned.
         */
        private final ShareRequest request = new ShareRequest();

        /**
         * Instantiates a new Share request builder.
         * @param app_id the application id
         */
        public ShareRequestBuilder(int app_id) {
            // The app id is stored in the scope field. mediaType stays 0 until setMediaType is
            // called.
            request.mediaType = 0;
            request.scope = app_id;
            request.caption = "";
        }

        /**
         * Instantiates a new Share request builder.
         * @param imgData the image data
         * @param app_id  the application id
         */
        public ShareRequestBuilder(byte[] imgData, int app_id) {
            // imgData must be non-null, since its length is read. For example, a 2048-byte array
            // gives an imageLength of 2048.
            request.mediaType = 0;
            request.imageData = imgData;
            request.scope = app_id;
            request.imageLength = imgData.length;
            request.caption = "";
        }

        /**
         * Build share request.
         * @return ShareRequest ShareRequest object.
         */
        public ShareRequest build() {
            return request;
        }

        /**
         * sets Caption.
         * @param caption for ShareRequest
         * @return Builder
         */
        public ShareRequestBuilder setCaption(String caption) {
            request.caption = caption;
            return this;
        }

        /**
         * sets Link.
         * @param link for ShareRequest
         * @return Builder
         */
        public ShareRequestBuilder setLink(String link) {
            request.link = link;
            return this;
        }

        /**
         * sets message
         * @param message for ShareRequest
         * @return Builder
         */
        public ShareRequestBuilder setMessage(String message) {
            request.message = message;
            return this;
        }

        /**
         * Sets media type.
         * @param mediaType the media type
         * @return Builder
         */
        public ShareRequestBuilder setMediaType(Integer mediaType) {
            // The Integer is auto-unboxed into an int, so a null mediaType throws
            // NullPointerException.
            request.mediaType = mediaType;
            return this;
        }

        /**
         * sets image URL.
         * @param imageUrl image URL to share
         * @return Builder
         */
        public ShareRequestBuilder setImageUrl(String imageUrl) {
            request.imageUrl = imageUrl;
            return this;
        }

        /**
         * sets title
         * @param title for ShareRequest
         * @return Builder
         */
        public ShareRequestBuilder setTitle(String title) {
            request.title = title;
            return this;
        }

    }

    /**
     * Gets link.
     * @return link of ShareRequest
     */
    public String getLink() {
        return link;
    }

    /**
     * Gets Scope.
     * @return scope of ShareRequest
     */
    public int getScope() {
        return scope;
    }

    /**
     * Gets message.
     * @return message of ShareRequest
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets media type of ShareRequest.
     * @return Media type of ShareRequest
     */
    public int getMediaType() {
        return mediaType;
    }

    /**
     * Gets length of ShareRequest image.
     * @return length of ShareRequest image
     */
    public int getImageLength() {
        return imageLength;
    }

    /**
     * Gets byte array of ShareRequest image.
     * @return byte array of ShareRequest image
     */
    public byte[] getImageData() {
        // Returns the stored array itself, so changes made through it alter this request.
        return imageData;
    }

    /**
     * Gets imageURL of ShareRequest image.
     * @return imageURL of ShareRequest image
     */
    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Gets title.
     * @return title of ShareRequest
     */
    public String getTitle() {
        return title;
    }
}
