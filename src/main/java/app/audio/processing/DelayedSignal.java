/*
 * Debounces an on/off signal: signal(true) reports activation at once, while signal(false)
 * schedules the off report through the TaskScheduler after delayMs. A generation counter is raised
 * by every activate, deactivate and schedule. A late task that sees a newer generation does
 * nothing. pending holds at most one scheduled task.
 */
package app.audio.processing;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reports activation at once; reports deactivation only after delayMs without a new activation.
 */
final class DelayedSignal {

    interface StateCallback {
        void onStateChanged(boolean active);
    }

    interface TaskScheduler {
        ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit);
    }

    private final StateCallback callback;
    private final TaskScheduler scheduler;
    private volatile long delayMs = 500L;
    private final AtomicBoolean active = new AtomicBoolean(false);
    private final AtomicReference<PendingTask> pending = new AtomicReference<>();
    private final AtomicLong generation = new AtomicLong();

    DelayedSignal(StateCallback callback, TaskScheduler scheduler) {
        this.callback = callback;
        this.scheduler = scheduler;
    }

    private void cancelPendingTask() {
        PendingTask current = pending.getAndSet(null);
        if (current != null && current.future != null) {
            current.future.cancel(false);
        }
    }

    private void schedulePending() {
        // Ignored when already inactive or when a stop is already pending, so repeated off signals
        // do not restart the timer: with 500 ms, off at 0 and again at 300 still fires at 500.
        if (!active.get() || pending.get() != null) return;

        long schedulingGeneration = generation.incrementAndGet();
        PendingTask task = new PendingTask(schedulingGeneration);

        if (!pending.compareAndSet(null, task)) {
            return;
        }

        ScheduledFuture<?> future = scheduler.schedule(
                () -> fire(task),
                delayMs,
                TimeUnit.MILLISECONDS
        );
        task.future = future;

        // An activate or deactivate between the compareAndSet and the future assignment may have
        // found no future to cancel; this check cancels the task in that case.
        if (generation.get() != schedulingGeneration && pending.compareAndSet(task, null)) {
            future.cancel(false);
        }
    }

    private void activate() {
        cancelPendingTask();
        generation.incrementAndGet();
        if (active.compareAndSet(false, true)) {
            callback.onStateChanged(true);
        }
    }

    private void fire(PendingTask task) {
        // Both the generation and the pending identity must still match, so a task superseded by
        // activate or deactivate never reports.
        if (generation.get() != task.generation) return;
        if (!pending.compareAndSet(task, null)) return;
        if (active.getAndSet(false)) {
            callback.onStateChanged(false);
        }
    }

    void deactivate() {
        cancelPendingTask();
        generation.incrementAndGet();
        // Goes inactive without calling the callback, so this deactivation sends no off report.
        active.set(false);
    }

    void setDelayMs(long delayMs) {
        this.delayMs = delayMs;
    }

    void signal(boolean hot) {
        if (hot) {
            activate();
        } else {
            schedulePending();
        }
    }

    private static final class PendingTask {
        final long generation;
        volatile ScheduledFuture<?> future;

        PendingTask(long generation) {
            this.generation = generation;
        }
    }
}
