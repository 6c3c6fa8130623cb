/*
 * Manages PCM audio dumps written into dumpDir: it adds peer connection constraints that turn
 * dumping on, lists and deletes the dump files, and uploads them as one zip. configure must be
 * called first, because dumpDir and configs start null and operations then treat dumping as off or
 * the directory as empty. One upload at a time is tracked in currentUpload, an UploadState that
 * holds its listeners, request handle and finished flag; callers who arrive while it runs join it
 * instead of starting another. Listener lists are copied under the object's lock and dispatched
 * outside it.
 */
package app.audio.processing;

import app.font.FileBundler;
import app.voip.util.FileUtils;
import app.voip.util.SecretRedactor;

import com.ixtefen.android.vodka.UploadStatusListener;
import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.MediaConstraints;

import com.zalsabex.sdk.helper.Logger;

public class PcmDumpUploader {
    private static final String TAG = "K2.g";

    private String dumpDir;
    private VodkaNetConfigs configs;
    private UploadState currentUpload;

    /**
     * finished turns true once and stays true; after that, notifyListeners and finishUpload ignore
     * the state.
     */
    private static class UploadState {
        private final List<UploadStatusListener> listeners = new ArrayList<>();
        private AudioUploads.UploadHandle request;
        private boolean finished;
    }

    /**
     * Null and already registered listeners are ignored, so a listener that joins twice is
     * notified once per event.
     */
    private synchronized void addListener(UploadState state, UploadStatusListener listener) {
        if (state != null && listener != null && !state.listeners.contains(listener)) {
            state.listeners.add(listener);
        }
    }

    /**
     * Only the first call marks the state finished and clears currentUpload if it still points to
     * this state; a later success or failure for the same state is dropped.
     */
    private void finishUpload(UploadState state, UploadStatusListener.Status status, String message) {
        List<UploadStatusListener> listenersSnapshot;
        synchronized (this) {
            if (state == null || state.finished) {
                return;
            }
            state.finished = true;
            // Snapshot so callbacks do not race with concurrent listener registration.
            listenersSnapshot = new ArrayList<>(state.listeners);
            if (currentUpload == state) {
                currentUpload = null;
            }
        }
        dispatchToListeners(listenersSnapshot, status, message);
    }

    private synchronized boolean isUploading() {
        return currentUpload != null && !currentUpload.finished;
    }

    /**
     * Non-recursive listing of regular files ending in .pcm; a missing or unset directory gives an
     * empty array, not null.
     */
    private File[] listPcmFiles() {
        if (dumpDir == null || dumpDir.isEmpty()) {
            return new File[0];
        }
        File dir = new File(dumpDir);
        if (!dir.exists() || !dir.isDirectory()) {
            return new File[0];
        }
        File[] files = dir.listFiles(f -> f != null && f.isFile() && f.getName().endsWith(".pcm"));
        return files == null ? new File[0] : files;
    }

    /**
     * Unlike finishUpload, this leaves the state open, so it is used for progress such as STARTED.
     */
    private void notifyListeners(UploadState state, UploadStatusListener.Status status, String message) {
        List<UploadStatusListener> listenersSnapshot;
        synchronized (this) {
            if (state == null || state.finished) {
                return;
            }
            // Snapshot so callbacks do not race with concurrent listener registration.
            listenersSnapshot = new ArrayList<>(state.listeners);
        }
        dispatchToListeners(listenersSnapshot, status, message);
    }

    /**
     * Reaches a single listener directly, without registering it or checking any upload state.
     */
    private void notifyListener(UploadStatusListener listener, UploadStatusListener.Status status, String message) {
        if (listener != null) {
            listener.onStatusChanged(status, message);
        }
    }

    private void dispatchToListeners(List<UploadStatusListener> listeners, UploadStatusListener.Status status, String message) {
        if (listeners == null) {
            return;
        }
        for (UploadStatusListener listener : listeners) {
            notifyListener(listener, status, message);
        }
    }

    /**
     * When dumping is enabled, AudioPcmDumpEnable is always added. It is true only if the
     * directory exists or could be created, and only then is AudioPcmDumpPath added. When dumping
     * is disabled, no keys are added.
     */
    public void addPcmDumpConstraints(MediaConstraints constraints) {
        if (constraints == null || !isPcmDumpEnabled()) {
            return;
        }
        boolean enabled = false;

        if (dumpDir != null && !dumpDir.isEmpty()) {
            try {
                File file = new File(dumpDir);
                if (!file.exists() && !file.mkdirs()) {
                    Logger.tag(TAG).d("Local audio track create pcm dump fail");
                } else {
                    enabled = true;
                }
            } catch (RuntimeException e) {
                Logger.tag(TAG).e(e, "Local audio track create pcm dump fail");
            }
        } else {
            Logger.tag(TAG).w("Local audio track pcm dump disabled because dump dir is empty");
        }
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("AudioPcmDumpEnable", String.valueOf(enabled)));
        if (enabled) {
            constraints.mandatory.add(new MediaConstraints.KeyValuePair("AudioPcmDumpPath", dumpDir));
        }
    }

    public synchronized boolean cancelUpload() {
        // With nothing cancellable, the tracked upload is dropped and false returned; otherwise
        // the result is the request's own cancel, and currentUpload stays set until a callback
        // finishes it.
        if (!isUploading() || currentUpload.request == null || currentUpload.request.isFinished()) {
            currentUpload = null;
            return false;
        }
        return currentUpload.request.cancel();
    }

    public boolean deletePcmDumpFiles() {
        if (dumpDir == null || dumpDir.isEmpty()) {
            Logger.tag(TAG).w("deletePcmDumpFiles skipped because pcmDumpDir is empty");
            return false;
        }

        File dir = new File(dumpDir);
        try {
            if (dir.exists()) {
                // Removes the whole directory, not only the .pcm files; a directory that does not
                // exist counts as success.
                boolean deleted = FileUtils.deleteRecursively(dir);
                Logger.tag(TAG).d("deletePcmDumpFiles %s result=%s", dumpDir, deleted);
                return deleted;
            }
            return true;
        } catch (Exception e) {
            Logger.tag(TAG).e(e, "deletePcmDumpFiles %s err", dumpDir);
            return false;
        }
    }

    public void configure(VodkaNetConfigs configs, String dumpDir) {
        this.configs = configs;
        this.dumpDir = dumpDir;
    }

    public boolean isPcmDumpEnabled() {
        return configs != null && configs.isAudioPcmDumpEnable();
    }

    public boolean hasPcmDumpFiles() {
        return listPcmFiles().length > 0;
    }

    public synchronized boolean uploadPcmDumps(String endpoint,
                                               String accessToken,
                                               String dumpIdentity,
                                               UploadStatusListener listener) {
        // Returns true when an upload was started or joined, and false when dumping is off or no
        // files exist; the listener hears STARTED or FAILED to match.
        if (!isPcmDumpEnabled()) {
            notifyListener(listener, UploadStatusListener.Status.FAILED, "PCM dump is disabled");
            return false;
        }
        if (isUploading()) {
            addListener(currentUpload, listener);
            notifyListener(listener, UploadStatusListener.Status.STARTED,
                    "PCM dump upload is already in progress");
            return true;
        }

        File[] pcmFiles = listPcmFiles();
        if (pcmFiles.length == 0) {
            notifyListener(listener, UploadStatusListener.Status.FAILED, "No PCM dump files found");
            return false;
        }

        // The zip sits inside the dump directory: dumpDir "/dumps" with identity "abc" gives
        // "/dumps/abc.zip".
        File zipFile = new File(String.format("%s/%s.zip", dumpDir, dumpIdentity));
        UploadState state = new UploadState();
        addListener(state, listener);
        // Set before the request starts, so concurrent callers waiting on this lock join this
        // upload.
        currentUpload = state;

        notifyListeners(state, UploadStatusListener.Status.STARTED,
                "PCM dump upload started: " + zipFile.getName());
        try {
            state.request = AudioUploads.uploadPcmDumps(endpoint,
                    accessToken,
                    FileBundler.bundle(pcmFiles),
                    zipFile,
                    new AudioUploads.UploadCallback() {
                        @Override
                        public void onSuccess(String message) {
                            // Only the log line is redacted; listeners receive the message
                            // unchanged.
                            Logger.d("PcmDumpFiles Upload %s response: %s", zipFile.getName(), SecretRedactor.redactAll(message));
                            finishUpload(state, UploadStatusListener.Status.SUCCESS, message);
                        }

                        @Override
                        public void onFailure(String message) {
                            Logger.w("PcmDumpFiles Upload %s failed: %s", zipFile.getName(), SecretRedactor.redactAll(message));
                            finishUpload(state, UploadStatusListener.Status.FAILED, message);
                        }
                    });
        } catch (RuntimeException e) {
            // A failure to start still finishes the state with FAILED, which frees currentUpload,
            // before the exception is rethrown to the caller.
            finishUpload(state, UploadStatusListener.Status.FAILED, "PCM dump upload could not be started");
            throw e;
        }
        return true;
    }
}
