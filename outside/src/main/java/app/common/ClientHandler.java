/*
 * Processes a client's connection messages on the given looper. Each message carries a generation
 * in arg1 and a code in what, and it is acted on only when that generation matches
 * owner.generation. Codes 3, 4 and 5 become connection failures that go to the listener and then
 * the owner, and code 6 becomes a suspension. Codes 1, 2 and 7 carry a CallbackProxy in obj, which
 * is either delivered or, when the client is in the wrong state, cancelled and unregistered.
 */
package app.common;

import android.app.PendingIntent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import handler.BaseHandler;

final class ClientHandler extends BaseHandler {

    /**
     * Client whose generation, state, fallback result and listeners each message is checked
     * against and reported to.
     */
    final BaseClient owner;

    public ClientHandler(BaseClient client, Looper looper) {
        super(looper);
        this.owner = client;
    }

    /**
     * Cancels and then unregisters the CallbackProxy in obj; used whenever a callback-carrying
     * message is dropped instead of delivered.
     */
    private static final void finishMessage(Message message) {
        CallbackProxy callback = (CallbackProxy)message.obj;
        callback.cancel();
        callback.unregister();
    }

    /**
     * Codes 1, 2 and 7 are the ones whose obj is a CallbackProxy that this handler delivers or
     * finishes.
     */
    private static final boolean isRetryMessage(Message message) {
        int what = message.what;
        return what == 2 || what == 1 || what == 7;
    }

    @Override
    public final void handleMessage(Message message) {
        // Messages from an older generation are dropped, cancelling any callback they carry.
        if (owner.generation.get() != message.arg1) {
            if (isRetryMessage(message))
                finishMessage(message);
            return; 
        }
        int messageType = message.what;
        // Codes 1 and 7, code 5, and code 4 when useFallback returns false are acted on only while
        // the client is connecting; otherwise the message is finished and dropped. Example: what 7
        // with a matching generation while not connecting is finished here and never delivered.
        if ((messageType == 1 || messageType == 7 ||
                ((messageType == 4 && !owner.useFallback()) ||
                        message.what == 5)) && !owner.isConnecting()) {
            finishMessage(message);
            return;
        }
        int type = message.what;
        if (type == 4) {
            BaseClient.setFallbackResult(owner, new ConnectionResult(message.arg2));
            // The error code from arg2 is stored first. When a fallback is wanted and tryFallback
            // returns false, the state moves to 3. In every other case the stored result, or a
            // ConnectionResult with code 8 when none is stored, goes to the listener and then to
            // onConnectionFailed.
            if (BaseClient.shouldFallback(owner) && !BaseClient.tryFallback(owner))
                BaseClient.replaceState(owner, 3, null);
            else {
                ConnectionResult connectionResult = BaseClient.getFallbackResult(owner) != null
                        ? BaseClient.getFallbackResult(owner) : new ConnectionResult(8);
                owner.connectionListener.report(connectionResult);
                owner.onConnectionFailed(connectionResult);
            }
        } else if (type == 5) {
            ConnectionResult connectionResult = BaseClient.getFallbackResult(owner) != null
                    ? BaseClient.getFallbackResult(owner) : new ConnectionResult(8);
            owner.connectionListener.report(connectionResult);
            owner.onConnectionFailed(connectionResult);
        } else if (type == 3) {
            // Code 3 takes its error code from arg2 and attaches obj only when obj is a
            // PendingIntent.
            ConnectionResult connectionResult = new ConnectionResult(message.arg2, message.obj instanceof PendingIntent ?
                            (PendingIntent)message.obj : null);
            owner.connectionListener.report(connectionResult);
            owner.onConnectionFailed(connectionResult);
        } else if (type == 6) {
            // State 5 is set before both suspension callbacks run, with arg2 as their cause.
            // Afterwards, compareAndReplaceState is called with 5 as the expected state and 1 as
            // the new one.
            BaseClient.replaceState(owner, 5, null);
            if (BaseClient.getConnectionCallbacks(owner) != null)
                BaseClient.getConnectionCallbacks(owner).onConnectionSuspended(message.arg2);
            owner.onConnectionSuspended(message.arg2);
            BaseClient.compareAndReplaceState(owner, 5, 1, null);
        } else if (type == 2 && !owner.isConnected()) {
            finishMessage(message);
        } else if (isRetryMessage(message)) {
            ((CallbackProxy) message.obj).deliver();
        } else {
            // Reached only for codes outside 1 to 7.
            Log.wtf("GmsClient", "Don't know how to handle message: " + message.what, new Exception());
        }
    }
}
