/*
 * Receives the login outcome as one code and message pair.
 */
package callback;

/**
 * The login's outcome: an ErrorCode value and a message.
 */
public interface LoginResultCallback {
    void onResult(int code, String message);
}
