package exceptions;

import androidx.annotation.NonNull;

import org.jetbrains.annotations.NotNull;

import com.ixtefen.pay.android.PayErrorCode;

public class PaymentException extends Exception {
    private final PayErrorCode errorCode;
    private final String message;
    private final String details;

    /**
     * Every constructor fills message and details, so getMessage and getDetails return "" rather
     * than null when none are given.
     */
    public PaymentException(@NotNull PayErrorCode errorCode) {
        super();
        this.errorCode = errorCode;
        this.message = "";
        this.details = "";
    }

    public PaymentException(@NotNull PayErrorCode errorCode, @NotNull String message) {
        this.errorCode = errorCode;
        this.message = message;
        this.details = "";
    }

    public PaymentException(@NonNull PayErrorCode errorCode, @NonNull String message, @NonNull String details) {
        this.errorCode = errorCode;
        this.message = message;
        this.details = details;
    }

    @NonNull
    public PayErrorCode getErrorCode() {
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
