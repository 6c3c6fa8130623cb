/*
 * Uploads audio diagnostics to a server as multipart POSTs with a bearer token, each running as a
 * NetworkExecutor background task. uploadPcmDumps first compresses the given files into zipFile,
 * posts the archive to serverUrl + "/PcmDumpUpload" and returns an UploadHandle that can cancel
 * either the zipping or the HTTP call. uploadOpusFile posts one file to "/ReportedUpload" without
 * a handle. Results reach the UploadCallback on the background thread, through onSuccess with the
 * response text or onFailure with a message.
 */
package app.audio.processing;

import app.signaling.HttpClients;
import app.voip.util.NetworkExecutor;
import app.voip.util.AuthRequest;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import com.zalsabex.sdk.helper.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class AudioUploads {

    private static final MediaType OCTET_STREAM_TYPE = MediaType.get("application/octet-stream");

    public interface UploadCallback {
        void onSuccess(String result);
        void onFailure(String error);
    }

    /**
     * Shared by the caller and the worker task; cancel() sets the flag and then reads call, while
     * attachCall sets call and then reads the flag, so at least one side sees the other.
     */
    public static class UploadHandle {
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
        private final AtomicBoolean finished = new AtomicBoolean(false);
        private volatile Call call;

        private void attachCall(Call call) {
            this.call = call;
            // Rechecks after publishing the call, so a cancel() that ran before the call was set
            // still stops the request.
            if (cancelled.get()) {
                call.cancel();
            }
        }

        public boolean cancel() {
            // Only the first cancel acts and returns true; later calls return false.
            if (!cancelled.compareAndSet(false, true)) return false;
            Call current = call;
            if (current != null) {
                current.cancel();
            }
            return true;
        }

        public boolean isCancelled() {
            return cancelled.get();
        }

        public boolean isFinished() {
            return finished.get();
        }

        /**
         * Set before the callback runs, so isFinished() can be true while onSuccess or onFailure
         * is still pending.
         */
        private void markFinished() {
            finished.set(true);
            call = null;
        }
    }

    private static void notifyError(UploadCallback callback, String error) {
        if (callback != null) callback.onFailure(error);
    }

    private static String describeException(Exception e) {
        String msg = e.getMessage();
        // With no message only the class name is logged, for example "SocketTimeoutException";
        // otherwise the message goes through AuthRequest.redactAll first.
        if (msg == null) return e.getClass().getSimpleName();
        return e.getClass().getSimpleName() + ": " + AuthRequest.redactAll(msg);
    }

    private static void throwIfCancelled(UploadHandle handle) throws IOException {
        // Also treats an interrupted worker thread as a cancel; failureMessage turns the
        // IOException thrown here into the cancel text.
        if ((handle != null && handle.isCancelled()) || Thread.currentThread().isInterrupted()) {
            throw new IOException("PCM dump upload cancelled");
        }
    }

    private static String failureMessage(UploadHandle handle, Exception e) {
        // A cancel takes priority, so an exception raised by cancelling the call is reported as a
        // cancel rather than with its own message.
        if (handle != null && handle.isCancelled()) return "PCM dump upload cancelled";
        return e.getMessage() != null ? e.getMessage() : "PCM dump upload failed";
    }

    public static UploadHandle uploadPcmDumps(
            final String accessToken,
            final String serverUrl,
            final List<File> pcmDumpFiles,
            final File zipFile,
            final UploadCallback callback
    ) {
        final UploadHandle handle = new UploadHandle();
        NetworkExecutor.runInBackground(() -> {
            String result = null;
            String errorMessage = null;
            try {
                // Bad input does not throw; it sets errorMessage and falls through to the single
                // callback at the end.
                if (zipFile == null) {
                    errorMessage = "no zipFile found";
                } else if (pcmDumpFiles == null || pcmDumpFiles.isEmpty()) {
                    errorMessage = "no pcmDumpFiles found";
                } else {
                    // Cancellation is checked before zipping, after zipping and again once the
                    // response arrives, so a cancel between steps skips the rest.
                    throwIfCancelled(handle);
                    zipPcmFiles(pcmDumpFiles, zipFile, handle);
                    throwIfCancelled(handle);

                    RequestBody fileBody = RequestBody.create(zipFile, OCTET_STREAM_TYPE);
                    MultipartBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("file", zipFile.getName(), fileBody)
                            .build();

                    Request request = new Request.Builder()
                            .url(serverUrl + "/PcmDumpUpload")
                            .header("Authorization", "bearer " + accessToken)
                            .post(requestBody)
                            .build();

                    Call call = HttpClients.getClient().newCall(request);
                    handle.attachCall(call);

                    try (Response response = call.execute()) {
                        throwIfCancelled(handle);
                        if (response.isSuccessful()) {
                            // The body is read inside try-with-resources because closing the
                            // response closes its body; a missing body gives an empty result.
                            result = response.body() != null ? response.body().string() : "";
                        } else {
                            // A non-2xx status is reported as, for example, "HTTP 503".
                            errorMessage = "HTTP " + response.code();
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = failureMessage(handle, e);
            } finally {
                // Runs even after an exception, so the handle ends finished and drops its call.
                handle.markFinished();
            }
            if (callback == null) return;
            // Exactly one of onSuccess or onFailure runs; a null result with no message falls back
            // to the generic failure text.
            if (result != null) {
                callback.onSuccess(result);
            } else {
                callback.onFailure(errorMessage != null ? errorMessage : "PCM dump upload failed");
            }
        });
        return handle;
    }

    public static void uploadOpusFile(
            final String accessToken,
            final String serverUrl,
            final String filename,
            final File opusFile,
            final UploadCallback callback
    ) {
        NetworkExecutor.runInBackground(() -> {
            try {
                Logger.debug("Latest .opus file: %s", opusFile != null ? opusFile.getAbsolutePath() : "null");
                if (opusFile == null || !opusFile.exists() || !opusFile.isFile()) {
                    notifyError(callback, "no .opus file found");
                    return;
                }

                RequestBody fileBody = RequestBody.create(opusFile, OCTET_STREAM_TYPE);
                // The part's file name is filename plus ".opus", so "call42" becomes "call42.opus"
                // whatever opusFile itself is called.
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", filename + ".opus", fileBody)
                        .build();

                Request request = new Request.Builder()
                        .url(serverUrl + "/ReportedUpload")
                        .header("Authorization", "bearer " + accessToken)
                        .post(requestBody)
                        .build();

                try (Response response = HttpClients.execute(request)) {
                    if (response.isSuccessful()) {
                        String result = response.body() != null ? response.body().string() : "";
                        if (callback == null) return;
                        callback.onSuccess(result);
                    } else {
                        notifyError(callback, "HTTP " + response.code());
                    }
                }
            } catch (Exception e) {
                Logger.error("File upload failed: %s", describeException(e));
                // Any exception, from building the request or from I/O, is logged and reported to
                // the callback with its message, or with "file upload failed" when it has none.
                String error = e.getMessage() != null ? e.getMessage() : "file upload failed";
                notifyError(callback, error);
            }
        });
    }

    private static void zipPcmFiles(List<File> pcmDumpFiles, File zipFile, UploadHandle handle) throws IOException {
        // Removes an old archive first, so the result holds only this run's files.
        if (zipFile.exists()) zipFile.delete();

        byte[] buffer = new byte[8192];
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
            // Level 9 is the strongest Deflater compression, which trades CPU time for a smaller
            // upload.
            zos.setLevel(9);
            for (File file : pcmDumpFiles) {
                throwIfCancelled(handle);
                // Null, missing and non-regular entries are skipped silently; if all of them are
                // skipped, an archive with no entries is still uploaded.
                if (file == null || !file.exists() || !file.isFile()) continue;

                String name = file.getName();
                // Entries use only the base file name, so two inputs with the same name in
                // different folders make putNextEntry throw a ZipException for a duplicate entry.
                zos.putNextEntry(new ZipEntry(name));

                try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                    int len;
                    while ((len = bis.read(buffer)) > 0) {
                        // Checked for each chunk of at most 8192 bytes, so a 1 MiB file gets at
                        // least 128 cancel checks.
                        throwIfCancelled(handle);
                        zos.write(buffer, 0, len);
                    }
                }
                zos.closeEntry();
            }
        }
    }
}
