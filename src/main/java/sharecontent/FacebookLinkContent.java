/*
 * Holds the pieces of a Facebook link share; all texts are fixed at construction, while imageBytes
 * can be set later.
 */
package sharecontent;

import share.FacebookShareContent;

/**
 * A link shared to Facebook: four texts, an optional hashtag and, for a photo share, the image's bytes.
 */
public class FacebookLinkContent extends FacebookShareContent {
    public final String title;
    public final String description;
    public final String link;
    public final String image;
    public final String hashtag;
    /**
     * Starts null; it is the only field set after construction.
     */
    public byte[] imageBytes;

    public FacebookLinkContent(String title, String description, String link, String image) {
        // The four-argument form leaves the hashtag null.
        this(title, description, link, image, null);
    }

    public FacebookLinkContent(String title, String description, String link, String image, String hashtag) {
        this.title = title;
        this.description = description;
        this.link = link;
        this.image = image;
        this.hashtag = hashtag;
    }
}
