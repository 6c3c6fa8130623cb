/*
 * Holds an immutable game message built through a fluent Builder; fields left unset stay null.
 */
package message;

/**
 * A game message sent to a Facebook friend.
 */
public class GameMessage {
    public final String title;
    public final String message;
    public final String link;
    public final String picture;

    /**
     * Copies the builder's values, so later builder calls leave this message unchanged and one
     * builder can produce several messages.
     */
    private GameMessage(Builder b) {
        title = b.title;
        message = b.message;
        link = b.link;
        picture = b.picture;
    }

    public static class Builder {
        private String title;
        private String message;
        private String link;
        private String picture;

        public Builder title(String title) { this.title = title; return this; }
        public Builder message(String message) { this.message = message; return this; }
        public Builder link(String link) { this.link = link; return this; }
        public Builder picture(String picture) { this.picture = picture; return this; }

        public GameMessage build() {
            return new GameMessage(this);
        }
    }
}
