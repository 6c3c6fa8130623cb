/*
 * Checks topic subscription through FFFirebaseManager and its reports to Unity. Subscribe and
 * unsubscribe each report to the object set by SetUnitySendMessageGameObjectName once their task
 * finishes on the main looper. CheckSubscribeTask gives the task's state until that report goes
 * out. Delivery to a topic succeeds only while it is subscribed.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class FFFirebaseManagerTest {
    @Test
    public void topicsAreReportedAndOnlySubscribedTopicsDeliver() throws Exception {
        UnityHost.launch();
        UnityPlayer.messages.clear();
        FFFirebaseManager.SetUnitySendMessageGameObjectName("Fcm");
        FFFirebaseManager.SubscribeTopic("news");
        // Before the looper runs, the task's state can be read; after the report goes out, it
        // reads as empty.
        assertEquals("{\"Completed\":true,\"Cancelled\":false,\"Failed\":false}", FFFirebaseManager.CheckSubscribeTask("news"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", FFFirebaseManager.CheckSubscribeTask("news"));
        assertTrue(FirebaseMessagingService.deliver(FFAPI.MainActivity, "/topics/news", "t1", new String[0]));

        FFFirebaseManager.UnsubscribeTopic("news");
        // A topic with a space is refused: the task still reports Completed, but with Failed true
        // and the exception text.
        FFFirebaseManager.SubscribeTopic("no spaces");
        shadowOf(Looper.getMainLooper()).idle();
        // Once unsubscribed, a message for the topic is no longer delivered.
        assertFalse(FirebaseMessagingService.deliver(FFAPI.MainActivity, "/topics/news", "t2", new String[0]));
        assertEquals("[Fcm|OnSubscribedTopic|{\"Topic\":\"news\",\"Completed\":true,\"Cancelled\":false,\"Failed\":false},"
                + " Fcm|OnUnsubscribedTopic|{\"Topic\":\"news\",\"Completed\":true,\"Cancelled\":false,\"Failed\":false},"
                + " Fcm|OnSubscribedTopic|{\"Topic\":\"no spaces\",\"Completed\":true,\"Cancelled\":false,\"Failed\":true,\"Exception\":\"Invalid topic name: no spaces\"}]",
                UnityPlayer.messages.toString());
    }
}
