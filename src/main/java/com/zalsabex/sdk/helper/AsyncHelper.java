/*
 * Bridges background work and callbacks through bolts Tasks. runAsync starts a Callable on the
 * background executor, and observe attaches to a task that is already running. Both continue on
 * the UI thread executor, where toResult folds the finished task into a PluginResult, and a
 * cancellation is reported as USER_CANCELLED.
 */
package com.zalsabex.sdk.helper;

import android.app.Activity;
import android.text.TextUtils;

import com.zalsabex.sdk.SdkFacade;
import com.ixtefen.pay.android.ErrorCode2;

import java.util.concurrent.Callable;

import bolts.Task;
import errors.AuthException;
import plugin.PluginResult;

/**
 * Runs an SDK call in the background and hands its PluginResult to the callback on the main
 * thread; an AuthException becomes an Error with its code, any other failure UNKNOWN_ERROR.
 */
public final class AsyncHelper {
    private AsyncHelper() {
    }

    public static void runAsync(Activity activity, SdkFacade.PluginCallback callback, Callable<?> call) {
        // continueWith runs whether the task succeeded, failed or was cancelled, so the callback
        // always gets exactly one result.
        Task.callInBackground(call).continueWith(task -> {
            callback.onPluginResult(toResult(task));
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    /** Hands the task's result to the callback on the main thread once it completes. */
    public static void observe(Activity activity, ActivityObserver observer, Task<?> task, SdkFacade.PluginCallback callback) {
        task.continueWith(t -> {
            callback.onPluginResult(toResult(t));
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    public static PluginResult toResult(Task<?> task) {
        // This is checked before getResult, since a faulted or cancelled task has no result to
        // hand on.
        if (!task.isFaulted() && !task.isCancelled()) {
            return PluginResult.success(task.getResult());
        }
        Exception error = task.isCancelled() ? new AuthException(ErrorCode2.USER_CANCELLED) : task.getError();
        // An AuthException keeps its own code, such as ERROR_IN_PARAMS from requireNotEmpty; any
        // other exception, an IOException for instance, becomes UNKNOWN_ERROR and is still passed
        // along.
        ErrorCode2 code = error instanceof AuthException ? ((AuthException) error).getErrorCode() : ErrorCode2.UNKNOWN_ERROR;
        return PluginResult.fromException(code, error);
    }

    public static void requireNotEmpty(String value, String message) throws AuthException {
        if (TextUtils.isEmpty(value)) {
            throw new AuthException(ErrorCode2.ERROR_IN_PARAMS, message);
        }
    }
}
