package intents;

import android.content.Intent;

import events.Event;

/**
 * Handler for intents and events.
 */
public interface IntentHandler {
    /**
     * Handles an intent.
     *
     * @param intent the intent to handle.
     * @param response the response object.
     */
    boolean handleIntent(Intent intent, responses.Response response);

    /**
     * Handles a received event.
     */
    boolean handleEvent(Event event);
}
