/*
 * Callable whose call delegates to TaskHolder.execute with a null argument; the constructor stores
 * none of its options.
 */
package task;

import java.util.concurrent.Callable;

public final class CallableTask implements Callable {
    public CallableTask(TaskHolder.TaskOptions options) {
    }

    @Override
    public final Object call() {
        return TaskHolder.execute(null);
    }
}
