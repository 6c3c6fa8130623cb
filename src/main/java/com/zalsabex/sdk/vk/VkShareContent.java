/*
 * Carries a VK share's text, link and image in public fields, filled through a fluent Builder.
 */
package com.zalsabex.sdk.vk;

import com.ixtefen.android.share.model.ShareImageContent;

/**
 * Content shared to VK: a text, a link and an optional image; the VK share plugin reads it.
 */
public class VkShareContent {
    public String text;
    public String link;
    public ShareImageContent image;

    public static class Builder {
        /**
         * The builder fills one instance and build returns that same instance, so setters called
         * after build change the returned content; unset fields stay null.
         */
        private final VkShareContent content = new VkShareContent();

        public Builder setMessage(String message) {
            content.text = message;
            return this;
        }

        public Builder setLink(String link) {
            content.link = link;
            return this;
        }

        public Builder setImageContent(ShareImageContent image) {
            content.image = image;
            return this;
        }

        public VkShareContent build() {
            return content;
        }
    }
}
