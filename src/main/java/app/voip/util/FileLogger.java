/*
 * Formats each log record into one line and puts it on a bounded queue. A single daemon thread,
 * started in the constructor, drains the queue and appends to baseName.log under VodkaLogs, in the
 * app's external files directory or the internal one. When a line would push the file past the
 * size limit, the file becomes baseName.log.1, replacing any older backup, and a new file is
 * begun. The queue holds at most 2048 entries and drops the oldest when full. A sentinel entry
 * tells the worker to close its file, and the next line reopens it; this is how base-name changes
 * and requestClose take effect.
 */
package app.voip.util;

import android.content.Context;
import android.util.Log;

import com.zalsabex.sdk.helper.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class FileLogger extends Logger.Sink {

    /**
     * Passes a record on to DefaultSink only at or above minLevel; minLevel is volatile, so
     * setLevel from any thread applies to later calls.
     */
    public static class LevelFilterLogger extends Logger.DefaultSink {
        private volatile int minLevel;

        public LevelFilterLogger(int minLevel) {
            this.minLevel = minLevel;
        }

        @Override
        protected void log(int level, String tag, String message, Throwable throwable) {
            if (level >= minLevel) {
                super.log(level, tag, message, throwable);
            }
        }

        public void setLevel(int level) {
            this.minLevel = level;
        }
    }

    private static final String TAG = "VodkaSDK";
    private static final int DEFAULT_MAX_FILE_MB = 20;
    /**
     * Every line built by log starts with '[', so no formatted record can equal this value, which
     * begins with a NUL character.
     */
    private static final String CLOSE_SENTINEL = "\0VODKA_FILE_LOG_CLOSE\0";

    private final Context context;
    private final Thread worker;
    /**
     * Shared by all producer threads and the single worker; the bound keeps memory fixed when
     * writing stalls.
     */
    private final BlockingQueue<String> queue = new ArrayBlockingQueue<>(2048);
    /**
     * 20 MiB is 20971520 bytes. These volatile fields let setters on any thread reach the worker
     * on its next line.
     */
    private volatile int maxFileBytes = DEFAULT_MAX_FILE_MB * 1024 * 1024;
    private volatile String baseName = "vodka_sdk";
    private volatile int minLevel;
    /**
     * SimpleDateFormat is not thread-safe, so each logging thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        }
    };

    public FileLogger(Context context, int minLevel) {
        Context appContext = context.getApplicationContext();
        // Falls back to the given context when it has no application context.
        this.context = (appContext != null ? appContext : context);
        this.minLevel = minLevel;
        // context and queue must be set before the thread starts, because writeLoop calls
        // logFile() at once.
        this.worker = new Thread(new Runnable() {
            public void run() {
                writeLoop();
            }
        }, "VodkaFileLog");
        // As a daemon, the worker never keeps the process alive on its own.
        this.worker.setDaemon(true);
        this.worker.start();
    }

    public void setMinLevel(int level) {
        minLevel = level;
    }

    public void setBaseName(String name) {
        String sanitized = sanitizeName(name);
        // The same sanitized name means no change, so no close is queued.
        if (sanitized.equals(baseName)) {
            return;
        }
        baseName = sanitized;
        // The worker closes the current file, and the next line it writes opens a file under the
        // new name.
        enqueueBlocking(CLOSE_SENTINEL);
    }

    public void setMaxFileMb(int mb) {
        if (mb <= 0) {
            SdkLogger.warn(TAG, "Invalid max log file MB, fallback to default");
            maxFileBytes = DEFAULT_MAX_FILE_MB * 1024 * 1024;
            return;
        }

        int clamped = mb;
        // 2147483647 / 1048576 = 2047, so the product below stays within int: 2047 MiB is
        // 2146435072 bytes. Example: 5000 is clamped to 2047.
        int maxSupportedMb = Integer.MAX_VALUE / (1024 * 1024);
        if (clamped > maxSupportedMb) {
            SdkLogger.warn(TAG, "Max log file MB is too large, clamp to supported max");
            clamped = maxSupportedMb;
        }

        maxFileBytes = clamped * 1024 * 1024;
    }

    @Override
    protected void log(int level, String tag, String message, Throwable throwable) {
        // Filtered before formatting, so records below the level cost no work.
        if (level < minLevel) {
            return;
        }

        String effectiveTag = tag == null ? TAG : tag;
        String timestamp = DATE_FORMAT.get().format(new Date());

        StringBuilder builder = new StringBuilder();
        // The result looks like "[timestamp][WARN][tag] message"; any stack trace follows on later
        // lines inside the same queued entry.
        builder.append('[').append(timestamp).append("][").append(levelName(level)).append("][")
                .append(effectiveTag).append("] ").append(message);
        if (throwable != null) {
            builder.append('\n').append(stackTraceOf(throwable));
        }
        // Never blocks the caller; on a full queue the oldest line is lost instead.
        enqueue(builder.toString());
    }

    public void requestClose() {
        // Only asks the worker to close the file; the thread keeps running, and the next record
        // reopens the file.
        enqueueBlocking(CLOSE_SENTINEL);
    }

    private String currentFileName() {
        return baseName + ".log";
    }

    private String backupFileName() {
        return baseName + ".log.1";
    }

    private int maxFileSize() {
        // Uses the default whenever the stored value is not positive.
        return maxFileBytes > 0 ? maxFileBytes : DEFAULT_MAX_FILE_MB * 1024 * 1024;
    }

    static String sanitizeName(String raw) {
        if (raw == null) {
            return "vodka_sdk";
        }

        String name = raw.trim();
        // Example: " My App.LOG " becomes "My App" here and "My_App" below; "..log" becomes "."
        // here, loses its dot below and ends as "vodka_sdk".
        if (name.toLowerCase(Locale.US).endsWith(".log")) {
            name = name.substring(0, name.length() - 4);
        }
        if (name.isEmpty()) {
            return "vodka_sdk";
        }

        // Slashes and other separators become '_', and stripping the outer dots removes leading
        // ".." runs, so the name cannot point outside the log directory.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        while (name.startsWith(".")) {
            name = name.substring(1);
        }
        while (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        return name.isEmpty() ? "vodka_sdk" : name;
    }

    File logFile() {
        // Resolved on each call, so it follows the current baseName and whatever directory logDir
        // picks.
        return new File(logDir(), currentFileName());
    }

    File backupFile() {
        return new File(logDir(), backupFileName());
    }

    private void writeLoop() {
        // File.length is 0 when the file does not exist, so a fresh start counts from zero.
        long bytesWritten = logFile().length();
        long lastFlushTime = System.currentTimeMillis();
        List<String> batch = new ArrayList<>(64);
        // A failed write restarts the loop with a fresh writer
        while (true) {
            // flushCount counts lines written since the last flush; writer starts null in each
            // round and is opened by the first line.
            int flushCount = 0;
            BufferedWriter writer = null;
            try {
                while (true) {
                    // The one-second timeout lets an idle worker flush pending writes even when no
                    // new line arrives.
                    String line = queue.poll(1000, TimeUnit.MILLISECONDS);
                    if (line == null) {
                        if (writer != null && flushCount > 0) {
                            writer.flush();
                            lastFlushTime = System.currentTimeMillis();
                            flushCount = 0;
                        }
                        continue;
                    }
                    // A sentinel closes the file and rereads its size, since the name or the file
                    // may change while it is closed.
                    if (CLOSE_SENTINEL.equals(line)) {
                        closeWriter(writer);
                        writer = null;
                        bytesWritten = logFile().length();
                        lastFlushTime = System.currentTimeMillis();
                        flushCount = 0;
                        continue;
                    }

                    batch.add(line);
                    // Takes up to 63 more waiting entries, so a batch holds at most 64; sentinels
                    // can be drained along with them, hence the same check inside the loop.
                    queue.drainTo(batch, 63);
                    for (String item : batch) {
                        if (CLOSE_SENTINEL.equals(item)) {
                            closeWriter(writer);
                            writer = null;
                            bytesWritten = logFile().length();
                            lastFlushTime = System.currentTimeMillis();
                            flushCount = 0;
                            continue;
                        }
                        byte[] bytes = (item + "\n").getBytes(StandardCharsets.UTF_8);
                        int limit = maxFileSize();
                        // A file is opened on the first line after start or after a close, and
                        // also when this line would cross the limit. Example: limit 20971520,
                        // bytesWritten 20971500 and a 30-byte line give 20971530, so the file is
                        // rotated and a new one opened.
                        if (writer == null || bytesWritten + bytes.length > limit) {
                            closeWriter(writer);
                            // A full open file is always rotated. A file that was merely closed is
                            // rotated only if its size plus this line exceeds the limit, so
                            // otherwise it is appended to again.
                            if (writer != null || logFile().length() + bytes.length > limit) {
                                rotate();
                            }
                            writer = openWriter();
                            // After a rotation the current file is usually new and empty; when
                            // opening failed, the count resets to 0 and the line is skipped.
                            bytesWritten = writer == null ? 0L : logFile().length();
                            flushCount = 0;
                        }
                        if (writer == null) {
                            // Lines are dropped while no file can be opened, and each next line
                            // tries to open again.
                            continue;
                        }
                        writer.write(item);
                        writer.newLine();
                        // Counted as the UTF-8 bytes of the line plus "\n", matching what the size
                        // check used.
                        bytesWritten += bytes.length;
                        flushCount++;
                    }
                    batch.clear();
                    long currentTime = System.currentTimeMillis();
                    // Flushes once 20 lines are pending or once a second has passed since the last
                    // flush.
                    if (writer != null && (flushCount >= 20 || currentTime - lastFlushTime >= 1000L)) {
                        writer.flush();
                        lastFlushTime = currentTime;
                        flushCount = 0;
                    }
                }
            } catch (InterruptedException exception) {
                // Interruption ends the worker for good: the flag is restored, the file is closed,
                // and nothing later is written.
                Thread.currentThread().interrupt();
                closeWriter(writer);
                return;
            } catch (Exception exception) {
                // Reported through the separate SdkLogger rather than this sink's queue. The rest
                // of the failed batch is discarded, and the outer loop starts over with a fresh
                // writer, keeping bytesWritten.
                SdkLogger.error(TAG, "Failed to save log to file", exception);
                closeWriter(writer);
                batch.clear();
            }
        }
    }

    private BufferedWriter openWriter() {
        try {
            // Old-style files are cleared each time a file is opened, including after every
            // rotation.
            deleteStaleFiles();
            File file = logFile();
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // Opened in append mode, so an existing file under the same name is continued rather
            // than truncated.
            return new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8));
        } catch (Exception exception) {
            // A null return tells writeLoop to skip lines until a later open succeeds.
            SdkLogger.error(TAG, "Failed to open log file", exception);
            return null;
        }
    }

    private void rotate() {
        File current = logFile();
        File backup = backupFile();
        // Only one backup is kept, so disk use stays near twice the limit.
        if (backup.exists() && !backup.delete()) {
            SdkLogger.warn(TAG, "Failed to delete backup log file");
        }
        if (current.exists() && !current.renameTo(backup)) {
            SdkLogger.warn(TAG, "Failed to rotate log file");
            // If the rename fails, the current file is deleted, so the next file still starts
            // empty.
            current.delete();
        }
    }

    private void deleteStaleFiles() {
        File[] files = logDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // The current and backup names are always kept, whatever the base name is.
            if (currentFileName().equals(name) || backupFileName().equals(name)) {
                continue;
            }
            // Removes any other file with the fixed vodka_sdk_log_ or vodka_sdk.log. prefixes,
            // such as vodka_sdk.log.2; files with other names are left alone.
            if (name.startsWith("vodka_sdk_log_") || name.equals("vodka_sdk.log.0") || name.startsWith("vodka_sdk.log.")) {
                file.delete();
            }
        }
    }

    private File logDir() {
        File base = context.getExternalFilesDir(null);
        // External storage can be missing or absent, in which case the app's internal files
        // directory is used.
        if (base == null || !base.exists()) {
            base = context.getFilesDir();
        }
        File dir = new File(base, "VodkaLogs");
        if (!dir.exists() && !dir.mkdirs()) {
            // If VodkaLogs cannot be created, logs go straight into the base directory.
            return base;
        }
        return dir;
    }

    private void closeWriter(BufferedWriter writer) {
        if (writer == null) {
            return;
        }
        try {
            // Flushes before closing so buffered lines reach the file; close errors are logged and
            // swallowed so the worker carries on.
            writer.flush();
            writer.close();
        } catch (IOException exception) {
            SdkLogger.error(TAG, "Failed to close log file", exception);
        }
    }

    private void enqueueBlocking(String item) {
        // Keeps evicting the oldest entries until the sentinel fits, so a close request is not
        // dropped on a full queue.
        while (!queue.offer(item)) {
            queue.poll();
        }
    }

    private void enqueue(String item) {
        // Drops the single oldest entry and retries once.
        if (!queue.offer(item)) {
            queue.poll();
            queue.offer(item);
        }
    }

    private String stackTraceOf(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private String levelName(int level) {
        // Maps the android.util.Log priority constants; any other value prints UNKNOWN.
        switch (level) {
            case Log.VERBOSE:
                return "VERBOSE";
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ERROR:
                return "ERROR";
            case Log.ASSERT:
                return "ASSERT";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Internal warnings and errors go through this separate DefaultSink instance, not through
     * FileLogger's queue.
     */
    private static final class SdkLogger extends Logger.DefaultSink {
        private static final SdkLogger instance = new SdkLogger();

        static void error(String tag, String message, Throwable throwable) {
            instance.log(Log.ERROR, tag, message, throwable);
        }

        static void warn(String tag, String message) {
            instance.log(Log.WARN, tag, message, null);
        }
    }
}
