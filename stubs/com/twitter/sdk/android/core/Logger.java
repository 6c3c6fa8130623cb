// Stand-in for Twitter Kit's logger interface (com.twitter.sdk:twitter-core), which no registry serves.
package com.twitter.sdk.android.core;

public interface Logger {
    void d(String tag, String text);
}
