/*
 * Checks the push cache in FFFirebaseMessagingService. deliver hands the service a message with
 * sender, message id and key=value data. getCachedMessagesString returns the cache as JSON, or
 * null when nothing is cached. wipeMessages removes entries by message id.
 */
package com.soldanor.freefireth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FFFirebaseMessagingServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void aReceivedMessageIsCachedUntilWiped() throws Exception {
        // Data given as title=Hi is stored as the JSON pair title:Hi, next to the message id.
        assertTrue(FirebaseMessagingService.deliver(ctx, "4711", "m1", new String[]{"title=Hi"}));
        assertTrue(FirebaseMessagingService.deliver(ctx, "4711", "m2", new String[0]));
        String json = FFFirebaseMessagingService.getCachedMessagesString(ctx);
        assertTrue(json, json.contains("\"title\":\"Hi\"") && json.contains("\"google.message_id\":\"m2\""));

        FFFirebaseMessagingService.wipeMessages(ctx, new String[]{"m1"});
        json = FFFirebaseMessagingService.getCachedMessagesString(ctx);
        assertFalse(json, json.contains("\"m1\""));
        assertTrue(json, json.contains("\"m2\""));
    }

    @Test
    public void nothingIsCachedWhileCachingIsOffOrWithoutAnId() throws Exception {
        // A message with an empty id is not cached, so the getter still returns null.
        FirebaseMessagingService.deliver(ctx, "4711", "", new String[]{"title=Hi"});
        assertNull(FFFirebaseMessagingService.getCachedMessagesString(ctx));
        // With caching switched off, even a message that has an id is kept out.
        FFFirebaseMessagingService.cacheRmtMsg(ctx, false);
        FirebaseMessagingService.deliver(ctx, "4711", "m1", new String[]{"title=Hi"});
        assertNull(FFFirebaseMessagingService.getCachedMessagesString(ctx));
    }
}
