// Stand-in for Twitter Kit's exception (com.twitter.sdk:twitter-core), which no registry serves.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
