// Stand-in for the Firebase C++ SDK's messaging ListenerService (not served): a Service that
// hands each intent it is started with to handleIntent, as FirebaseMessagingService does.
package com.google.firebase.messaging.cpp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.messaging.RemoteMessage;

public class ListenerService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) handleIntent(intent);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
