/*
 * Holds one client id in a static volatile field, so a value set on one thread is seen by reads on
 * others; it is null until set.
 */
package com.zalsabex.sdk;

/**
 * The Google server client id the game sets for Play Games sign-in.
 */
public final class ClientIdStore {
    private static volatile String clientId;

    private ClientIdStore() {
    }

    public static void setClientId(String id) {
        clientId = id;
    }

    public static String getClientId() {
        return clientId;
    }
}
