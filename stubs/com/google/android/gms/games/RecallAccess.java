// Stand-in for Play Games Services v2's RecallAccess (com.google.android.gms:play-services-games-v2), which no
// registry serves.
package com.google.android.gms.games;

public final class RecallAccess {
    private final String sessionId;

    RecallAccess(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
