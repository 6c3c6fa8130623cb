package app.voip.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Centralised Thread Management for VoIP network operations.
 *
 * Reuses a fixed pool of daemon threads and a single shared Handler for
 * main-thread callbacks.
 */
public abstract class NetworkExecutor {

	private static final AtomicInteger threadCounter = new AtomicInteger(1);

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private static final ScheduledThreadPoolExecutor executor = createExecutor();

	private static ScheduledThreadPoolExecutor createExecutor() {
		// Three core threads with an unbounded queue, so extra tasks wait rather than add threads.
		ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(
			3,
			createThreadFactory()
		);
		// Cancelled delayed tasks leave the queue at once instead of waiting out their delay.
		pool.setRemoveOnCancelPolicy(true);
		return pool;
	}

	private static ThreadFactory createThreadFactory() {
		return runnable -> {
			Thread t = new Thread(
				runnable,
				"VodkaNetwork-" + threadCounter.getAndIncrement()
			);
			// Daemon threads do not keep the JVM from exiting.
			t.setDaemon(true);
			return t;
		};
	}

	/**
	 * Execute a runnable on the main thread.
	 * If already on the main thread, runs immediately.
	 */
	public static void runOnMainThread(Runnable runnable) {
		// On the main thread the runnable runs synchronously before this returns; otherwise it is
		// posted and runs later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mainHandler.post(runnable);
		}
	}

	/**
	 * Execute a runnable on the background thread pool.
	 */
	public static void runInBackground(Runnable runnable) {
		executor.execute(runnable);
	}

	/**
	 * Schedule a delayed runnable on the background thread pool.
	 */
	public static ScheduledFuture schedule(Runnable runnable, long delay, TimeUnit unit) {
		return executor.schedule(runnable, delay, unit);
	}

	/**
	 * Schedule a repeating runnable on the background thread pool.
	 * Like ScheduledExecutorService.scheduleWithFixedDelay, the task executes
	 * repeatedly with the specified delay between the end of one execution and
	 * the start of the next.
	 */
	public static ScheduledFuture scheduleFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
		// If one run throws, all later runs are suppressed.
		return executor.scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
	}
}
