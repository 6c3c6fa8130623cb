/*
 * Routes native playout calls either to a single WebRtcAudioTrack or, in dual mode, to a music
 * track and a speech track that share one direct buffer and one feeder thread. In single mode
 * every call goes straight to audioOutput. In dual mode the manager owns the playout lifecycle.
 * initPlayout allocates the buffer and prepares both tracks, and startPlayout starts only the
 * active track and launches AudioTrackThread. That thread pulls data from native code and writes
 * it to whichever track is active, and stopPlayout stops the thread before releasing both tracks.
 * audioOutputLock guards the active-track choice and the playout state, which lets switchPlayout
 * swap tracks while the thread runs.
 */
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Process;
import android.os.SystemClock;

import java.nio.ByteBuffer;

import org.webrtc.CalledByNative;
import org.webrtc.Logging;
import org.webrtc.ThreadUtils;

/**
 * Manages WebRtcAudioTrack based playout for both normal and dual audio output modes.
 */
class WebRtcAudioTrackManager {
  private static final String TAG = "WebRtcAudioTrackManager";

  private static final int CALLBACK_BUFFER_SIZE_MS = 10;
  /**
   * With 10 ms callbacks this is 100 buffers per second, used to size one callback's worth of
   * samples.
   */
  private static final int BUFFERS_PER_SECOND = 1000 / CALLBACK_BUFFER_SIZE_MS;
  private static final int BITS_PER_SAMPLE = 16;
  /**
   * Upper bound on waiting for the feeder thread to exit in stopAudioThread.
   */
  private static final long AUDIO_TRACK_THREAD_JOIN_TIMEOUT_MS = 2000;

  private final Context context;
  private final AudioManager audioManager;
  /**
   * In dual mode this is the track that was active at construction; later routing in dual mode
   * goes through getActiveAudioOutput, which picks by musicPlayoutActive.
   */
  private final WebRtcAudioTrack audioOutput;
  private final WebRtcAudioTrack musicAudioOutput;
  private final WebRtcAudioTrack speechAudioOutput;
  private final boolean dualAudioOutputEnabled;
  /**
   * True while the music track is the active one; it starts from whether the given attributes have
   * media usage and is changed only by switchDualAudioOutput.
   */
  private boolean musicPlayoutActive;
  /**
   * Guards the active-track choice, the playout flags, the buffer and the thread reference; the
   * feeder thread takes it for each write.
   */
  private final Object audioOutputLock = new Object();

  /**
   * Handle set by native code, passed to the tracks and used by the feeder thread to request each
   * buffer of playout data.
   */
  private long nativeAudioTrack;
  private ByteBuffer playoutByteBuffer;
  private boolean playoutInitialized;
  private boolean playoutStarted;
  private AudioTrackThread audioThread;

  /**
   * In dual mode both tracks are built with fixed attributes (media/music and
   * voice-communication/speech), and the passed audioAttributes only decide which one starts
   * active; otherwise a single track uses them as given.
   */
  WebRtcAudioTrackManager(Context context, AudioManager audioManager,
      AudioAttributes audioAttributes,
      JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback,
      JavaAudioDeviceModule.AudioTrackStateCallback stateCallback, boolean useHwAcousticEchoCanceler,
      boolean useHwNoiseSuppressor, boolean enableDualAudioOutput) {
    this.context = context;
    this.audioManager = audioManager;
    this.dualAudioOutputEnabled = enableDualAudioOutput;
    this.musicPlayoutActive = isMusicAudioAttributes(audioAttributes);
    if (enableDualAudioOutput) {
      musicAudioOutput = new WebRtcAudioTrack(context, audioManager, createMusicPlayoutAudioAttributes(),
          errorCallback, stateCallback, useHwAcousticEchoCanceler, useHwNoiseSuppressor);
      speechAudioOutput = new WebRtcAudioTrack(context, audioManager, createSpeechPlayoutAudioAttributes(),
          errorCallback, stateCallback, useHwAcousticEchoCanceler, useHwNoiseSuppressor);
      audioOutput = musicPlayoutActive ? musicAudioOutput : speechAudioOutput;
      return;
    }
    audioOutput = new WebRtcAudioTrack(context, audioManager, audioAttributes,
        errorCallback, stateCallback, useHwAcousticEchoCanceler, useHwNoiseSuppressor);
    musicAudioOutput = null;
    speechAudioOutput = null;
  }

  @CalledByNative
  private int getBufferSizeInFrames() {
    // Queries like this one go to the active track under the lock, so they cannot interleave with
    // a switch.
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().getBufferSizeInFrames();
    }
  }

  @CalledByNative
  private int getInitialBufferSizeInFrames() {
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().getInitialBufferSizeInFrames();
    }
  }

  @CalledByNative
  private int getStreamMaxVolume() {
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().getStreamMaxVolume();
    }
  }

  @CalledByNative
  private int getStreamVolume() {
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().getStreamVolume();
    }
  }

  @CalledByNative
  private int initPlayout(int sampleRate, int channels, double bufferSizeFactor) {
    synchronized (audioOutputLock) {
      if (!dualAudioOutputEnabled) {
        return audioOutput.initPlayout(sampleRate, channels, bufferSizeFactor);
      }

      // One 10 ms chunk of 16-bit PCM: at 48000 Hz stereo that is 2 channels * 2 bytes * 480
      // samples = 1920 bytes.
      playoutByteBuffer = ByteBuffer.allocateDirect(
          channels * (BITS_PER_SAMPLE / 8) * (sampleRate / BUFFERS_PER_SECOND));
      // Registers the buffer using whatever handle setNativeAudioTrack stored, so that call is
      // expected to come first.
      WebRtcAudioTrack.cacheDirectBufferAddress(nativeAudioTrack, playoutByteBuffer);

      // Both tracks are prepared against the same buffer, so a later switch needs no new
      // allocation.
      int musicStatus =
          musicAudioOutput.initPlayout(sampleRate, channels, bufferSizeFactor, playoutByteBuffer);
      int speechStatus =
          speechAudioOutput.initPlayout(sampleRate, channels, bufferSizeFactor, playoutByteBuffer);
      // If either track fails, both are released and the buffer is dropped so no half-prepared
      // state remains, and the caller gets -1.
      if (musicStatus < 0 || speechStatus < 0) {
        musicAudioOutput.releaseAudioResourcesForManager();
        speechAudioOutput.releaseAudioResourcesForManager();
        playoutInitialized = false;
        playoutByteBuffer = null;
        return -1;
      }

      playoutInitialized = true;
      // On success the status reported is that of the track currently active.
      return musicPlayoutActive ? musicStatus : speechStatus;
    }
  }

  @CalledByNative
  private void setNativeAudioTrack(long nativeAudioTrack) {
    synchronized (audioOutputLock) {
      this.nativeAudioTrack = nativeAudioTrack;
      if (dualAudioOutputEnabled) {
        musicAudioOutput.setNativeAudioTrack(nativeAudioTrack);
        speechAudioOutput.setNativeAudioTrack(nativeAudioTrack);
      } else {
        audioOutput.setNativeAudioTrack(nativeAudioTrack);
      }
    }
  }

  @CalledByNative
  private boolean setStreamVolume(int volume) {
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().setStreamVolume(volume);
    }
  }

  @CalledByNative
  private boolean startPlayout() {
    synchronized (audioOutputLock) {
      if (!dualAudioOutputEnabled) {
        return audioOutput.startPlayout();
      }

      // Starting before a successful initPlayout fails, and starting again while already started
      // returns true without doing anything.
      if (!playoutInitialized) {
        return false;
      }
      if (playoutStarted) {
        return true;
      }

      WebRtcAudioTrack activeAudio = getActiveAudioOutput();
      // Only the active track is flushed and started; the other stays idle until a switch.
      activeAudio.flushAudioTrackForManager();
      if (!activeAudio.startAudioTrackForManager()) {
        return false;
      }
      playoutStarted = true;
      // A new feeder thread is created on each start because stopAudioThread drops the reference
      // to the previous one.
      audioThread = new AudioTrackThread("AudioTrackManagerJavaThread");
      audioThread.start();
      return true;
    }
  }

  @CalledByNative
  private boolean stopPlayout() {
    if (!dualAudioOutputEnabled) {
      return audioOutput.stopPlayout();
    }

    // playoutStarted is cleared under the lock first so the feeder thread's check makes it exit.
    // The join then runs outside the lock, because the thread needs the lock for each write and
    // would otherwise sit blocked until the timeout.
    synchronized (audioOutputLock) {
      playoutStarted = false;
    }
    stopAudioThread();

    // Both tracks are stopped and released whichever was active, so initPlayout must run again
    // before the next start.
    synchronized (audioOutputLock) {
      musicAudioOutput.stopAudioTrackForManager();
      speechAudioOutput.stopAudioTrackForManager();
      musicAudioOutput.releaseAudioResourcesForManager();
      speechAudioOutput.releaseAudioResourcesForManager();
      playoutInitialized = false;
      playoutByteBuffer = null;
      return true;
    }
  }

  @CalledByNative
  private int GetPlayoutUnderrunCount() {
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().GetPlayoutUnderrunCount();
    }
  }

  void setSpeakerMute(boolean mute) {
    if (!dualAudioOutputEnabled) {
      audioOutput.setSpeakerMute(mute);
      return;
    }

    // Mute and delay estimation settings go to both tracks in dual mode, so they carry over a
    // switch.
    musicAudioOutput.setSpeakerMute(mute);
    speechAudioOutput.setSpeakerMute(mute);
  }

  void setDelayEstimationEnabled(boolean enabled) {
    if (!dualAudioOutputEnabled) {
      audioOutput.setDelayEstimationEnabled(enabled);
      return;
    }

    musicAudioOutput.setDelayEstimationEnabled(enabled);
    speechAudioOutput.setDelayEstimationEnabled(enabled);
  }

  int getEstimatedPlayoutPendingDelayMs() {
    synchronized (audioOutputLock) {
      return getActiveAudioOutput().getEstimatedPlayoutPendingDelayMs();
    }
  }

  boolean switchPlayout(boolean switchToMusicPlayout) {
    Logging.d(TAG, "switchPlayout: isMusic=" + switchToMusicPlayout);
    if (!dualAudioOutputEnabled) {
      return audioOutput.switchPlayout(switchToMusicPlayout);
    }
    return switchDualAudioOutput(switchToMusicPlayout);
  }

  private WebRtcAudioTrack getActiveAudioOutput() {
    if (!dualAudioOutputEnabled) {
      return audioOutput;
    }
    return musicPlayoutActive ? musicAudioOutput : speechAudioOutput;
  }

  private boolean switchDualAudioOutput(boolean switchToMusicPlayout) {
    synchronized (audioOutputLock) {
      // Asking for the track that is already active succeeds with no change.
      if (musicPlayoutActive == switchToMusicPlayout) {
        Logging.d(TAG, "switchPlayout noop: unchanged active output.");
        return true;
      }

      WebRtcAudioTrack previousOutput = getActiveAudioOutput();
      WebRtcAudioTrack nextOutput = switchToMusicPlayout ? musicAudioOutput : speechAudioOutput;

      // Before playout starts only the choice is recorded, and startPlayout will then start the
      // chosen track.
      if (!playoutStarted) {
        musicPlayoutActive = switchToMusicPlayout;
        return true;
      }

      final long switchStartMs = SystemClock.elapsedRealtime();
      // The whole switch runs under the lock, so the feeder thread cannot write in between.
      // musicPlayoutActive changes only after the new track has started.
      previousOutput.stopAudioTrackForManager();
      nextOutput.flushAudioTrackForManager();

      if (!nextOutput.startAudioTrackForManager()) {
        Logging.w(TAG, "switchPlayout failed to start target output, restoring previous.");
        // On failure the old track is restarted. If that also fails, playoutStarted is cleared,
        // which makes the feeder thread exit at its next check while audioThread stays set until
        // stopPlayout.
        if (!previousOutput.startAudioTrackForManager()) {
          Logging.e(TAG, "switchPlayout failed and failed to restore previous output.");
          playoutStarted = false;
        }
        return false;
      }

      // The old track is flushed only after the new one is running.
      previousOutput.flushAudioTrackForManager();
      musicPlayoutActive = switchToMusicPlayout;
      final long switchCostMs = SystemClock.elapsedRealtime() - switchStartMs;
      Logging.w(TAG, "PlayoutAttrTiming switchPlayout dualWebRtcAudioTrack elapsedMs="
          + switchCostMs + ", isMusic=" + switchToMusicPlayout);
      return true;
    }
  }

  private void stopAudioThread() {
    AudioTrackThread thread;
    // The reference is taken and cleared under the lock, and the thread is stopped and joined
    // without it; a second call finds null and returns.
    synchronized (audioOutputLock) {
      thread = audioThread;
      audioThread = null;
    }

    if (thread == null) {
      return;
    }

    thread.stopThread();
    Logging.d(TAG, "Stopping the AudioTrackThread...");
    thread.interrupt();
    // On timeout the wait simply ends, and the audio state is logged for diagnosis.
    if (!ThreadUtils.joinUninterruptibly(thread, AUDIO_TRACK_THREAD_JOIN_TIMEOUT_MS)) {
      Logging.e(TAG, "Join of AudioTrackThread timed out.");
      WebRtcAudioUtils.logAudioState(TAG, context, audioManager);
    }
    Logging.d(TAG, "AudioTrackThread has now been stopped.");
  }

  private static boolean isMusicAudioAttributes(AudioAttributes attributes) {
    // Only media usage counts as music; null attributes count as speech.
    return attributes != null
        && attributes.getUsage() == AudioAttributes.USAGE_MEDIA;
  }

  private static AudioAttributes createMusicPlayoutAudioAttributes() {
    return new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build();
  }

  private static AudioAttributes createSpeechPlayoutAudioAttributes() {
    return new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build();
  }

  /**
   * Feeder loop for dual mode: each pass asks native code to fill the shared buffer, then writes
   * it to whichever track is active at that moment.
   */
  private class AudioTrackThread extends Thread {
    private volatile boolean keepAlive = true;
    private final LowLatencyAudioBufferManager bufferManager = new LowLatencyAudioBufferManager();

    AudioTrackThread(String name) {
      super(name);
    }

    @Override
    public void run() {
      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
      Logging.d(TAG, "AudioTrackThread" + WebRtcAudioUtils.getThreadInfo());

      final ByteBuffer playoutData;
      // The buffer is read once under the lock, and if initPlayout has not left one the thread
      // ends at once.
      synchronized (audioOutputLock) {
        playoutData = playoutByteBuffer;
      }
      if (playoutData == null) {
        Logging.e(TAG, "AudioTrackThread exits: playout buffer is null.");
        return;
      }
      final int bytesPerBuffer = playoutData.capacity();

      while (keepAlive) {
        // Native code fills the buffer without the lock held, so a switch or stop can proceed
        // during the fill.
        WebRtcAudioTrack.getPlayoutData(nativeAudioTrack, bytesPerBuffer);
        synchronized (audioOutputLock) {
          // Rechecked after the fill because stopPlayout or a failed switch may have ended playout
          // in the meantime.
          if (!keepAlive || !playoutStarted || playoutByteBuffer == null) {
            return;
          }
          WebRtcAudioTrack active = getActiveAudioOutput();
          final int writeResult = active.writePlayoutDataForManager(
              playoutData, bytesPerBuffer, bufferManager);
          // A write error ends the loop, and playoutStarted is cleared when the failing track is
          // still the active one.
          if (writeResult < 0) {
            if (playoutStarted && active == getActiveAudioOutput()) {
              playoutStarted = false;
            }
            keepAlive = false;
            return;
          }
        }
      }
    }

    void stopThread() {
      Logging.d(TAG, "stopThread");
      // Only clears the flag; stopAudioThread also interrupts and joins the thread.
      keepAlive = false;
    }
  }
}
