/*
 * Models an SDK call's outcome as one of two subclasses, and every getter decides by instanceof
 * which one it is. Errors built from a code and a message wrap them in an AuthException.
 */
package plugin;

import com.ixtefen.pay.android.ErrorCode2;
import com.zalsabex.sdk.networking.model.BaseResp;

import errors.AuthException;

/**
 * The outcome of an SDK call: Data with the value, or Error with its code and exception.
 */
public abstract class PluginResult {

    public static PluginResult success(Object data) {
        // success(null) is still a success: isSuccess tests the subclass, not the value.
        return new Data(data);
    }

    public static PluginResult failure(ErrorCode2 errorCode, String message) {
        return new Error(errorCode, new AuthException(errorCode, message));
    }

    public static PluginResult failureWithDetail(ErrorCode2 errorCode, String message, String detail) {
        return new Error(errorCode, new AuthException(errorCode, message, detail));
    }

    public static PluginResult fromException(ErrorCode2 errorCode, Exception exception) {
        return new Error(errorCode, exception);
    }

    public boolean isSuccess() {
        return this instanceof Data;
    }

    /** A call that ran but whose server response reports an error is not successful. */
    public boolean isSuccessful() {
        Object data = getData();
        // For example, a Data holding a BaseResp whose hasError is true gives isSuccess true but
        // isSuccessful false; any other data counts as successful.
        return isSuccess() && !(data instanceof BaseResp && ((BaseResp) data).hasError());
    }

    public Object getData() {
        return this instanceof Data ? ((Data) this).data : null;
    }

    @SuppressWarnings("unchecked")
    public <T> T data() {
        return (T) getData();
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public Object unwrap() {
        return getData();
    }

    public ErrorCode2 getError() {
        // A Data result reports ErrorCode2.SUCCESS, so callers can read a code from either kind.
        return this instanceof Error ? ((Error) this).errorCode : ErrorCode2.SUCCESS;
    }

    public ErrorCode2 getErrorCode() {
        return getError();
    }

    public Exception getException() {
        // Null for a Data, and also for an Error built with a null exception.
        return this instanceof Error ? ((Error) this).exception : null;
    }

    public static class Data extends PluginResult {
        public final Object data;

        public Data(Object data) {
            this.data = data;
        }
    }

    public static class Error extends PluginResult {
        public final ErrorCode2 errorCode;
        public final Exception exception;

        public Error(ErrorCode2 errorCode, Exception exception) {
            this.errorCode = errorCode;
            this.exception = exception;
        }
    }
}
