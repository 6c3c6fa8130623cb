// Stand-in for Firebase Cloud Messaging's received message (com.google.firebase.messaging.RemoteMessage):
// the extras of the delivering intent.
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    /**
     * Keeps the extras but offers none of the real RemoteMessage's getters, such as getData or
     * getFrom.
     */
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
