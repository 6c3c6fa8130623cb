package com.zalsabex.sdk.plugin.impl.fb;

/**
 * The Facebook plugin's argument types.
 */
public class FacebookPlugin {
    /** An invitation to the player's friends. */
    public static class InviteArgs {
        public String title;
        public String message;
    }
}
