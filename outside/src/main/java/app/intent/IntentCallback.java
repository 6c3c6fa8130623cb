/*
 * Contract for receiving Intents, with setters for a result callback and a request handler.
 */
package app.intent;

import android.content.Intent;

public interface IntentCallback {

    void setResultCallback(callbacks.ResultCallback resultCallback);

    void register(callbacks.RequestHandler requestHandler);

    void onIntent(Intent intent);
}
