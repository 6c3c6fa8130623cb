/*
 * Carries an ErrorCode2 with a message and details, both kept in its own fields.
 */
package errors;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;

import com.ixtefen.pay.android.ErrorCode2;

public class AuthException extends Exception {
    /**
     * Every constructor requires the code, and getErrorCode returns it unchanged.
     */
    private final ErrorCode2 errorCode;
    /**
     * Shadows Throwable's message; Throwable's own stays null, but getLocalizedMessage and
     * toString read getMessage and so show this one.
     */
    private final String message;
    private final String details;

    /**
     * Every constructor fills message and details, so getMessage and getDetails return "" rather
     * than null when none are given.
     */
    public AuthException(@NotNull ErrorCode2 errorCode) {
        super();
        this.errorCode = errorCode;
        this.message = "";
        this.details = "";
    }

    /**
     * The null annotations are hints for tools; nothing here checks the arguments at run time.
     */
    public AuthException(@NotNull ErrorCode2 errorCode, @NotNull String message) {
        this.errorCode = errorCode;
        this.message = message;
        this.details = "";
    }

    public AuthException(@NonNull ErrorCode2 errorCode, @NonNull String message, @NonNull String details) {
        this.errorCode = errorCode;
        this.message = message;
        this.details = details;
    }

    @NonNull
    public ErrorCode2 getErrorCode() {
        return errorCode;
    }

    @NonNull
    public String getDetails() {
        return details;
    }

    /**
     * Returns this class's own field; nothing is passed to the Exception constructor.
     */
    @Override
    public String getMessage() {
        return message;
    }
}
