/*
 * Gives typed access to a PluginResult: every method delegates to the wrapped result.
 */
package plugin;

import com.ixtefen.pay.android.ErrorCode2;

/**
 * A PluginResult whose data has the type T.
 */
public final class PayResult<T> {
    private final PluginResult result;

    private PayResult(PluginResult result) {
        this.result = result;
    }

    public static <T> PayResult<T> success(T data) {
        return new PayResult<>(PluginResult.success(data));
    }

    public static <T> PayResult<T> error(ErrorCode2 errorCode, Exception exception) {
        return new PayResult<>(PluginResult.fromException(errorCode, exception));
    }

    public boolean isSuccess() {
        return result.isSuccess();
    }

    @SuppressWarnings("unchecked")
    public T getData() {
        // The cast is unchecked, so a wrong T fails only where the caller uses the value; an error
        // result gives null.
        return (T) result.getData();
    }

    /**
     * On success this is ErrorCode2.SUCCESS, as PluginResult gives.
     */
    public ErrorCode2 getError() {
        return result.getError();
    }

    public Exception getException() {
        return result.getException();
    }
}
