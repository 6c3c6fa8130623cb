// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging is not served):
// a received message, kept as the bundle it came in.
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {
    final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}
