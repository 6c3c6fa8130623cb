/*
 * Names the phases of a login session, each with the fixed number that getValue hands to the game;
 * only CLOSED counts as logged out, not the error or bind-fail closings.
 */
package com.zalsabex.sdk;

/**
 * States of a login session; getValue is the number sent to the game.
 */
public enum SessionState {
    OPENING(0),
    TOKEN_AVAILABLE(1),
    CLOSED(2),
    CLOSED_WITH_ERROR(3),
    INSPECTION_WITH_ERROR(4),
    CLOSED_WITH_BIND_FAIL(5);

    private final int value;

    SessionState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean isLoggedOut() {
        return this == CLOSED;
    }
}
