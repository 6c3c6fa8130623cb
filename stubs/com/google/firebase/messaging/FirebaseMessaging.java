// Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging.FirebaseMessaging),
// which Maven Central does not serve and which needs Google's servers: it keeps the app's topics
// itself. A topic message reaches the app only while it is subscribed (FirebaseMessagingService.deliver).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static final String TOPIC_PREFIX = "/topics/";
    private static FirebaseMessaging instance;
    private final Set<String> topics = new TreeSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return change(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return change(topic, false);
    }

    synchronized boolean isSubscribed(String topic) {
        return topics.contains(topic);
    }

    private synchronized Task<Void> change(String topic, boolean subscribe) {
        if (topic != null && topic.startsWith(TOPIC_PREFIX)) topic = topic.substring(TOPIC_PREFIX.length());
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]{1,900}"))
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        if (subscribe) topics.add(topic);
        else topics.remove(topic);
        return Tasks.forResult(null);
    }
}
