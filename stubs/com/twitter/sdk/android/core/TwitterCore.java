// Stand-in for Twitter Kit's core (com.twitter.sdk:twitter-core), which no registry serves: keeps the signed-in
// user's session, which starts empty (signed out); a test or a runner script signs a user in with
// getSessionManager().setActiveSession.
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static final TwitterCore instance = new TwitterCore();
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public static TwitterCore getInstance() {
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
