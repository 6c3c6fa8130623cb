/*
 * Plays a pattern a set number of times on its own thread. Each pass of run() takes one from loop,
 * plays the pattern once through mEngine.b, and waits for the returned time in milliseconds plus
 * the interval. The other methods change the shared mCurrent under the same lock and wake run()
 * with notifyAll(). Because run() is synchronized, they get the lock only while it is inside
 * wait().
 */
package com.renviren.haptic.base;

import android.content.Context;

/**
 * Plays patterns on the Vibrator one loop at a time, so loop parameters sent while a pattern
 * repeats take effect from its next loop.
 */
public class NonFFLoopThread extends Thread {
    private final HapticEngine mEngine;
    private AudioStreamProcessor mCurrent;
    /**
     * Set only by c() and read in run() under the lock, so it needs no volatile.
     */
    private boolean mQuit = false;

    public NonFFLoopThread(Context context) {
        super("NonFFLoopThread");
        mEngine = HapticEngine.a(context);
    }

    /**
     * play
     */
    public synchronized void a(AudioStreamProcessor processor) {
        // A different object makes run()'s inner wait end, and its next pass plays the new
        // pattern; run() makes no call to stop the one already playing.
        mCurrent = processor;
        notifyAll();
    }

    /**
     * stop
     */
    public synchronized void b() {
        mCurrent = null;
        notifyAll();
    }

    /**
     * new loop parameters for the playing pattern
     */
    public synchronized void b(AudioStreamProcessor parameters) {
        if (mCurrent == null) {
            return;
        }
        // A negative field means the current value is kept. A change applies from the next pass,
        // since the running pass keeps the end it already computed.
        if (parameters.interval >= 0) {
            mCurrent.interval = parameters.interval;
        }
        if (parameters.amplitude >= 0) {
            mCurrent.amplitude = parameters.amplitude;
        }
        if (parameters.freq >= 0) {
            mCurrent.freq = parameters.freq;
        }
    }

    /**
     * quit
     */
    public synchronized void c() {
        mQuit = true;
        mCurrent = null;
        notifyAll();
    }

    @Override
    public synchronized void run() {
        while (!mQuit) {
            AudioStreamProcessor current = mCurrent;
            // Clearing an exhausted pattern makes b(parameters) return early until a() sets a new
            // one.
            if (current == null || current.loop < 1) {
                mCurrent = null;
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the thread here, as it does in the inner wait.
                    return;
                }
                continue;
            }
            // The count is taken before playing. With loop 2, the pattern plays twice and the
            // interval is added after the first pass only; a third pass sees 0 and goes idle.
            current.loop--;
            long end = System.currentTimeMillis() + mEngine.b(current.pattern, 1, 0, current.amplitude, current.freq)
                    + (current.loop > 0 ? current.interval : 0);
            // Waits out the loop unless a new pattern, a stop or quit comes first.
            while (!mQuit && mCurrent == current && System.currentTimeMillis() < end) {
                try {
                    // wait releases the lock so the setters can run. The minimum of 1 ms avoids
                    // wait(0), which would wait with no timeout.
                    wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
