// Stand-in for Firebase Cloud Messaging's service (com.google.firebase.messaging.FirebaseMessagingService):
// a started intent goes to handleIntent, which turns a received message into onMessageReceived. With no
// Google servers, deliver plays their part: it hands a message to the service the app declares for
// com.google.firebase.MESSAGING_EVENT.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.List;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * Delivers a message from {@code from} (a sender id or "/topics/NAME") with data given as
     * "key=value" pairs; a topic message goes through only while the topic is subscribed. Returns
     * whether a service got it.
     */
    public static boolean deliver(Context context, String from, String messageId, String[] data) throws Exception {
        if (from.startsWith("/topics/") && !FirebaseMessaging.getInstance().isSubscribed(from.substring(8))) return false;
        Intent intent = new Intent(ACTION_RECEIVE).putExtra("from", from).putExtra("google.message_id", messageId)
                .putExtra("google.sent_time", System.currentTimeMillis());
        for (String pair : data) {
            int eq = pair.indexOf('=');
            intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
        }
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        if (found.isEmpty()) return false;
        // Runs onCreate, handleIntent and onDestroy on a fresh instance, all on the calling
        // thread; Firebase's real service is started by the system and calls onMessageReceived on
        // a background thread.
        FirebaseMessagingService service = (FirebaseMessagingService) Class.forName(found.get(0).serviceInfo.name).newInstance();
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        service.handleIntent(intent);
        service.onDestroy();
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) handleIntent(intent);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        if (ACTION_RECEIVE.equals(intent.getAction())) onMessageReceived(new RemoteMessage(intent.getExtras()));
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
