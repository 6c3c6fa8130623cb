package app.intent;

import android.os.Bundle;

/**
 * Contract that hands a call id and Bundle to an IntentCallback and returns a boolean.
 */
public interface IntentDispatcher {

    boolean dispatch(int callId, Bundle bundle, IntentCallback callback);
}
