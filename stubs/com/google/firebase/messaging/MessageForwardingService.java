// Stand-in for the Firebase C++ SDK's forwarding service (com.google.firebase.messaging.MessageForwardingService),
// which passes the intent of an opened notification to the native app; no native app is part of this build,
// so the intent is only logged.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageForwardingService extends Service {
    public static void enqueueWork(Context context, Intent intent) {
        Log.i("MessageForwardingService", "no native app to forward to: " + intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
