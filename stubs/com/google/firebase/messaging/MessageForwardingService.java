// Stand-in for the Firebase C++ SDK's MessageForwardingService (not served). The real one hands a
// notification-opened intent to the native messaging library, which this build does not have.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageForwardingService extends Service {
    public static void enqueueWork(Context context, Intent work) {
        Log.d("MessageForwardingService", "enqueueWork: " + work.getAction());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
