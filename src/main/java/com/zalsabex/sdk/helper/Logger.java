/*
 * Every call funnels into dispatch, which drops everything while logging is disabled, formats the
 * message in the US locale and fans it out to the planted sinks. Tagged carries a tag into the
 * same path; the untagged statics pass null, which DefaultSink replaces with its default tag. The
 * many aliases differ only in level and in whether a throwable travels with the message. Sinks are
 * added but never removed, and all threads share the one list.
 */
package com.zalsabex.sdk.helper;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one logger of the SDK, the voice chat and the audio code. Messages are format strings with
 * arguments; they go to every planted sink, or to android.util.Log while none is planted.
 */
public final class Logger {

    /** Receives each message; level is one of the android.util.Log priorities. */
    public abstract static class Sink {
        /**
         * Called once per message for each sink, with the message already formatted; the throwable
         * may be null, and so may the tag for untagged calls.
         */
        protected abstract void log(int level, String tag, String message, Throwable throwable);
    }

    /** Writes to android.util.Log, the stack trace after the message. */
    public static class DefaultSink extends Sink {
        @Override
        protected void log(int level, String tag, String message, Throwable throwable) {
            // A throwable is appended to the same text after a newline, so the message and its
            // stack trace go out in one call.
            Log.println(level, tag == null ? DEFAULT_TAG : tag, throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
        }
    }

    /** The calls of one tag. */
    public static final class Tagged {
        private final String tag;

        /**
         * Package-private, so instances come only from Logger.tag or forTag, and each of those
         * calls creates a new one.
         */
        Tagged(String tag) {
            this.tag = tag;
        }

        public void verbose(String format, Object... args) { dispatch(Log.VERBOSE, tag, null, format, args); }
        public void debug(String format, Object... args) { dispatch(Log.DEBUG, tag, null, format, args); }
        public void d(String format, Object... args) { dispatch(Log.DEBUG, tag, null, format, args); }
        public void info(String format, Object... args) { dispatch(Log.INFO, tag, null, format, args); }
        public void warn(String format, Object... args) { dispatch(Log.WARN, tag, null, format, args); }
        public void w(String format, Object... args) { dispatch(Log.WARN, tag, null, format, args); }
        public void warn(Throwable t, String format, Object... args) { dispatch(Log.WARN, tag, t, format, args); }
        public void warnWithCause(Throwable t, String format, Object... args) { dispatch(Log.WARN, tag, t, format, args); }
        public void error(String format, Object... args) { dispatch(Log.ERROR, tag, null, format, args); }
        public void e(String format, Object... args) { dispatch(Log.ERROR, tag, null, format, args); }
        /**
         * String.valueOf(t) gives the class name and the message, and that text becomes the logged
         * message.
         */
        public void error(Throwable t) { dispatch(Log.ERROR, tag, t, String.valueOf(t), NO_ARGS); }
        public void error(Throwable t, String format, Object... args) { dispatch(Log.ERROR, tag, t, format, args); }
        public void e(Throwable t, String format, Object... args) { dispatch(Log.ERROR, tag, t, format, args); }
        public void errorWithCause(Throwable t, String format, Object... args) { dispatch(Log.ERROR, tag, t, format, args); }
    }

    /**
     * A shared empty array that marks a message dispatch must not format.
     */
    private static final Object[] NO_ARGS = new Object[0];
    private static final String DEFAULT_TAG = "SDK";
    /**
     * Copy-on-write lets plant run while another thread iterates in dispatch without a
     * ConcurrentModificationException; each plant copies the array, which suits rare additions.
     */
    private static final List<Sink> sinks = new CopyOnWriteArrayList<>();
    private static final Sink defaultSink = new DefaultSink();
    /**
     * Volatile, so a setEnabled(false) on one thread is seen by dispatch on the others.
     */
    private static volatile boolean enabled = true;

    private Logger() {
    }

    /** Nothing to set up: messages go to android.util.Log until a sink is planted. */
    public static void init(Context context) {
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void plant(Sink sink) {
        sinks.add(sink);
    }

    /**
     * Counts planted sinks only, not the default one, so 0 means messages still go to
     * android.util.Log.
     */
    public static int treeCount() {
        return sinks.size();
    }

    public static Tagged tag(String tag) {
        return new Tagged(tag);
    }

    public static Tagged forTag(String tag) {
        return new Tagged(tag);
    }

    public static void verbose(String format, Object... args) { dispatch(Log.VERBOSE, null, null, format, args); }
    public static void debug(String format, Object... args) { dispatch(Log.DEBUG, null, null, format, args); }
    public static void d(String format, Object... args) { dispatch(Log.DEBUG, null, null, format, args); }
    public static void log(String message) { dispatch(Log.DEBUG, null, null, message, NO_ARGS); }
    /**
     * The flag picks ERROR over DEBUG, and the message is never formatted.
     */
    public static void log(String message, boolean error) { dispatch(error ? Log.ERROR : Log.DEBUG, null, null, message, NO_ARGS); }
    public static void info(String format, Object... args) { dispatch(Log.INFO, null, null, format, args); }
    public static void i(String format, Object... args) { dispatch(Log.INFO, null, null, format, args); }
    public static void logInfo(String message) { dispatch(Log.INFO, null, null, message, NO_ARGS); }
    public static void warn(String format, Object... args) { dispatch(Log.WARN, null, null, format, args); }
    public static void w(String format, Object... args) { dispatch(Log.WARN, null, null, format, args); }
    public static void logWarning(String message) { dispatch(Log.WARN, null, null, message, NO_ARGS); }
    public static void error(String format, Object... args) { dispatch(Log.ERROR, null, null, format, args); }
    public static void e(String format, Object... args) { dispatch(Log.ERROR, null, null, format, args); }
    public static void error(Throwable t) { dispatch(Log.ERROR, null, t, String.valueOf(t), NO_ARGS); }
    public static void error(Throwable t, String format, Object... args) { dispatch(Log.ERROR, null, t, format, args); }
    public static void e(Throwable t, String format, Object... args) { dispatch(Log.ERROR, null, t, format, args); }
    public static void exception(Throwable t) { dispatch(Log.ERROR, null, t, String.valueOf(t), NO_ARGS); }
    public static void logException(Throwable t) { dispatch(Log.ERROR, null, t, String.valueOf(t), NO_ARGS); }

    /** A message without arguments is kept as written, so a '%' in it needs no escaping. */
    static void dispatch(int level, String tag, Throwable t, String format, Object[] args) {
        if (!enabled) {
            return;
        }
        // Formatting happens only when there are arguments: log("100%") prints as written, while
        // info("%d%%", 5) gives "5%". A null format becomes "null", and the US locale keeps digits
        // and decimal points the same on every device.
        String message = args == null || args.length == 0 ? String.valueOf(format) : String.format(Locale.US, format, args);
        // After the first plant, android.util.Log is reached only if a planted sink writes there
        // itself.
        if (sinks.isEmpty()) {
            defaultSink.log(level, tag, message, t);
            return;
        }
        for (Sink sink : sinks) {
            sink.log(level, tag, message, t);
        }
    }
}
