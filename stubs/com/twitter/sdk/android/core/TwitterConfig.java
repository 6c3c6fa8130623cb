// Stand-in for Twitter Kit's configuration (com.twitter.sdk:twitter-core), which no registry serves.
package com.twitter.sdk.android.core;

import android.content.Context;

import java.util.concurrent.ExecutorService;

public class TwitterConfig {
    final Context context;
    final Logger logger;
    final TwitterAuthConfig twitterAuthConfig;
    final ExecutorService executorService;
    final boolean debug;

    private TwitterConfig(Builder b) {
        context = b.context;
        logger = b.logger;
        twitterAuthConfig = b.twitterAuthConfig;
        executorService = b.executorService;
        debug = b.debug;
    }

    public static class Builder {
        private final Context context;
        private Logger logger;
        private TwitterAuthConfig twitterAuthConfig;
        private ExecutorService executorService;
        private boolean debug;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder logger(Logger logger) { this.logger = logger; return this; }
        public Builder twitterAuthConfig(TwitterAuthConfig config) { this.twitterAuthConfig = config; return this; }
        public Builder executorService(ExecutorService executorService) { this.executorService = executorService; return this; }
        public Builder debug(boolean debug) { this.debug = debug; return this; }

        public TwitterConfig build() {
            return new TwitterConfig(this);
        }
    }
}
