/*
 * Routes haptic playback requests from one process-wide instance to one of three back ends: a
 * reflected framework effect API (the FF API), a separate haptic player API, or a fallback that
 * drives the platform Vibrator directly and uses a NonFFLoopThread for patterns. init must run
 * first: it fetches the Vibrator, stores the context and calls useNonFF(false), which probes
 * support through supportFF and sets mFFEnable, mFFApiSupport and mHapticPlayerApiSupport. Each
 * play method checks its arguments, then branches on those three flags. FF API work is wrapped in
 * a task and run on a shared single-thread executor, so those requests run one at a time in
 * submission order, off the caller's thread. stop ends playback on the active back end and cancels
 * the Vibrator, and quit releases the singleton, the context and the loop thread.
 */
package com.renviren.haptic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.MemoryFile;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.renviren.haptic.base.ApiInfo;
import com.renviren.haptic.base.AudioStreamProcessor;
import com.renviren.haptic.base.HapticEngine;
import com.renviren.haptic.base.NonFFLoopThread;
import com.renviren.haptic.base.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Extends ApiInfo, which supplies the VERSION_NAME and VERSION_CODE that init logs.
 */
public class FFHapticUtils extends ApiInfo {
    private static final String TAG = "FFHapticUtils";
    /**
     * Static and shared by every instance. Each FF task is submitted here, so tasks never overlap
     * and keep their submission order.
     */
    private static final ExecutorService mExcutor = Executors.newSingleThreadExecutor();

    /**
     * Null until init runs. Most play methods check it and only log when it is still null.
     */
    Vibrator vibrator;

    /**
     * Set lazily by getInstance and cleared by quit, after which getInstance builds a fresh
     * object.
     */
    @SuppressLint("StaticFieldLeak")
    private static FFHapticUtils sInstance;

    private static final String SUFFIX_ACT = ".act";
    /**
     * Created by useNonFF when non-FF mode is entered, and released with c() when that mode is
     * left or on quit. Fallback paths dereference it, so it must exist whenever mFFEnable is
     * false.
     */
    private NonFFLoopThread mNonFFLoopThread;
    Context mContext;
    /**
     * True routes requests to the FF or haptic player APIs, and false routes them to the fallback.
     * It starts true, but init overwrites it through useNonFF.
     */
    private boolean mFFEnable = true;
    /**
     * Rewritten on every supportFF call. It is true when the reflected effect class has the
     * pattern method and the framework check did not return 2.
     */
    private boolean mFFApiSupport = false;
    /**
     * Also rewritten by supportFF, from HapticPlayerApi.a().
     */
    private boolean mHapticPlayerApiSupport = false;

    private final int mFFMajorVersion = 0;
    private final boolean DEBUG = true;
    MemoryFile mf = null;
    /**
     * Closes the held memory file, if there is one, and clears the field, so a second call does
     * nothing.
     */
    final void freeSharedMemory() {
        if(mf != null) {
            Log.d(TAG, "freeSharedMemory, length:" + mf.length());
            mf.close();
            mf = null;
        }
    }

    /**
     * Reads an .act header held in memory: byte 5 is the sample-rate code and bytes 8 to 11 are
     * the data-point count. The duration in ms is the count divided by points per ms, rounded. For
     * example, 4800 at code 0 gives 4800 / 48 + 0.5, which is 100 ms, and at code 1 it gives 200
     * ms. Any other code returns -1. Input shorter than 12 bytes makes arraycopy throw.
     */
    final int getRTPStreamDuration(byte[] input) {
        int sampleRate = input[5];

        byte[] dataLength = new byte[4];
        System.arraycopy(input, 8, dataLength, 0, 4);
        int length = (int) Utils.byteArrayToLong(dataLength);

        int duration = 0;
        if (sampleRate == ACT_SAMPLE_RATE_48K) {
            duration = (int)(length * 1.0f / 48.0f + 0.5);
        } else if (sampleRate == ACT_SAMPLE_RATE_24K) {
            duration = (int)(length * 1.0f / 24.0f + 0.5);
        } else {
            Log.e(TAG, "RTP sampleRate is invalid");
            return -1;
        }
        Log.d(TAG,"from byte,RTP data duration(ms) = " + duration
                + ", sampleRate:" + sampleRate
                + ", dataLength:" + Arrays.toString(dataLength));
        return duration;
    }

    /**
     * Codes stored in header byte 5, not rates in Hz.
     */
    private static final int ACT_SAMPLE_RATE_48K = 0;
    private static final int ACT_SAMPLE_RATE_24K = 1;

    /**
     * Top of the 1..255 amplitude range. It is the default strength for the shorter overloads and
     * the divisor that scales stream amplitudes.
     */
    private static final int MAX_STRENGTH_VALUE = 255;
    /**
     * Multiplier that turns envelope scale factors into integer percentages; for example, 0.5
     * becomes 50.
     */
    private static final int MAX_SCALE = 100;
    Class clazzVibrationEffect;

    /**
     * Double-checked lazy creation under the class lock. The constructor only resolves the effect
     * class, so init must still be called on the returned object.
     */
    public static FFHapticUtils getInstance() {
        if (sInstance == null) {
            synchronized (FFHapticUtils.class) {
                if(sInstance == null) {
                    sInstance = new FFHapticUtils();
                }
            }
        }
        return sInstance;
    }

    @SuppressLint("PrivateApi")
    private FFHapticUtils() {
        try {
            // Prefers the vendor effect class. The platform VibrationEffect is tried only if that
            // lookup fails. If both fail, the field stays null and supportFF reports no FF API.
            clazzVibrationEffect = (Class) Class.forName("android.os.RichTapVibrationEffect");
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "failed to reflect class: ...VibrationEffect!");
        }
        if(clazzVibrationEffect == null) {
            try {
                clazzVibrationEffect = (Class) Class.forName("android.os.VibrationEffect");
            } catch (ClassNotFoundException e) {
                Log.i(TAG, "failed to reflect class:VibrationEffect!");
            }
        }
    }

    /**
     * Plays the envelope as one one-shot of the given length. In fallback mode the Vibrator is
     * cancelled and the loop thread's b() is called first. On O and later the amplitude is clamped
     * into 1..255, so 300 becomes 255 and 0 becomes 1. Older releases vibrate for the duration
     * alone.
     */
    private void playEnvelopeOnNonFF(int duration, int scale) {
        Log.w(TAG, "The system doesn't integrate FF software");
        if (!mFFEnable) {
            vibrator.cancel();
            mNonFFLoopThread.b();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(
                    VibrationEffect.createOneShot(duration, Math.max(1, Math.min(scale, 255))));
        } else {
            vibrator.vibrate(duration);
        }
    }

    /**
     * Fallback for prebaked effects. The effectId argument is passed as the one-shot length in ms,
     * and on O and later strength is clamped into 1..255 as the amplitude.
     */
    private void playExtPreBakedOnNonFF(int effectId, int strength) {
        if (vibrator == null) {
            Log.e(TAG, "Please call the init method");
            return;
        }
        if (!mFFEnable) {
            vibrator.cancel();
            mNonFFLoopThread.b();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect
                    .createOneShot(effectId, Math.max(1, Math.min(strength, 255))));
        } else {
            vibrator.vibrate(effectId);
        }
    }

    private void playHePatternOnNonFF(String patternJson, int amplitude) {
        Log.w(TAG, "The system doesn't integrate FF software");
        HapticEngine.a(mContext).b(patternJson,1, 0, amplitude,0);
    }

    /**
     * Parses an .act file and plays its segment table as a platform waveform. Layout read here: 5
     * skipped bytes, the rate code at offset 5, 2 skipped bytes, a 4-byte data length at offset 8,
     * a 4-byte segment count at offset 12, 16 skipped bytes, dataLength raw bytes, a 4-byte tag,
     * then a 2-byte time and a 2-byte amplitude per segment. The method returns without vibrating
     * on a zero count, a tag other than 0x20200326 or an unknown rate code. Exceptions are printed
     * and swallowed.
     */
    private void playStreamOnNonFF(String filePath, int strength) {

            Log.w(TAG, "The system doesn't integrate FF software");
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(filePath);
                int temp = 0;

                temp = fileInputStream.read(new byte[5]);
                temp = fileInputStream.read();
                final int sampleRate = temp;
                temp = fileInputStream.read(new byte[2]);
                byte[] tempBytes = new byte[4];
                temp = fileInputStream.read(tempBytes);
                final int dataLength = (int) Utils.byteArrayToLong(tempBytes);
                Log.d(TAG, "data point number = " + dataLength);

                temp = fileInputStream.read(tempBytes);
                final int sinCount = (int)Utils.byteArrayToLong(tempBytes);
                if(sinCount == 0) {
                    return;
                }
                Log.d(TAG, "google sin count = " + sinCount);

                byte[] busTags;
                temp = fileInputStream.read(new byte[16]);


                long[] timings = new long[sinCount];
                int[] amplitudes = new int[sinCount];
                temp = fileInputStream.read(new byte[dataLength]);

                busTags = new byte[4];
                temp = fileInputStream.read(busTags);
                if(Utils.byteArrayToLong(busTags) != 0x20200326) {
                    return;
                }
                for(int i = 0; i < sinCount; i++) {
                    byte[] time = new byte[] {0x00, 0x00};
                    temp = fileInputStream.read(time);

                    Log.d(TAG, "time[" + i + "] = " + Utils.byteArrayToLong(time));
                    timings[i] = (Utils.byteArrayToLong(time));

                    byte[] amplitude = new byte[] {0x00, 0x00};
                    temp = fileInputStream.read(amplitude);

                    Log.d(TAG, "amplitude[" + i + "] = " + Utils.byteArrayToLong(amplitude));
                    // Scales each amplitude by strength out of 255 with integer division. For
                    // example, raw 200 at strength 128 gives 200 * 128 / 255, which is 100.
                    amplitudes[i] = (int)(Utils.byteArrayToLong(amplitude) * strength / MAX_STRENGTH_VALUE);
                }
                // The duration is used only to reject an unknown rate code and for logging. The
                // waveform itself uses the per-segment timings.
                int duration = 0;
                if (sampleRate == ACT_SAMPLE_RATE_48K) {
                    duration = (int)(dataLength * 1.0f / 48.0f + 0.5);
                }else if (sampleRate == ACT_SAMPLE_RATE_24K) {
                    duration = (int)(dataLength * 1.0f / 24.0f + 0.5);
                } else {
                    Log.e(TAG, "rtp sampleRate is invalid");
                    return;
                }
                Log.d(TAG, "rtp data duration(ms) = " + duration);
                if(!mFFEnable) {
                    vibrator.cancel();
                    mNonFFLoopThread.b();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Repeat index -1 plays the waveform once. Before O the amplitudes are dropped
                    // and only the timings are played.
                    vibrator.vibrate(VibrationEffect.createWaveform(timings, amplitudes, -1));
                } else {
                    vibrator.vibrate(timings, -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing in finally releases the file on the early returns as well as after
                // exceptions.
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * initialize vibrator
     * @param context context
     * @return the instance of FFHapticUtils, that's equals this object
     */
    public FFHapticUtils init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context shouldn't be null");
        }
        Log.d(TAG, "init ,version:" + VERSION_NAME + " versionCode:" + VERSION_CODE);
        // The Vibrator must be set before useNonFF runs, because supportFF returns false while it
        // is null.
        vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        this.mContext = context;
        // Probes support and, when FF is unavailable, starts the loop thread, so the fallback
        // paths find it ready.
        useNonFF(false);
        return sInstance;
    }

    /**
     * judge whether the system enable to play RichTap vibration effect.
     * @return if system supports RichTap vibration or the haptic player, return true; otherwise return false
     */
    public boolean supportFF() {
        String canNotPlayInfo = "Please call the init method first";
        if (vibrator == null) {
            Log.e(TAG, canNotPlayInfo);
            return false;
        }
        // Re-probes on every call and rewrites both support flags. As a result, isNonFFMode and
        // useNonFF refresh them too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean supportFF = false;
            Log.d(TAG, "clazzVibrationEffect:" + clazzVibrationEffect);
            if (clazzVibrationEffect != null) {
                try {
                    // The FF API counts as present only if the five-argument
                    // createPatternHeWithParam method is found.
                    clazzVibrationEffect.getMethod("createPatternHeWithParam", int[].class, int.class, int.class, int.class, int.class);
                    supportFF = true;
                } catch (Exception e) {
                    Log.e(TAG, "The system doesn't integrate ff software,getMethod exception");
                }
            }

            if (supportFF && clazzVibrationEffect != null) {
                try {
                    // Static call (null receiver) whose int result encodes support. A result of 2
                    // disables FF and 1 sets the non-FF-version flag. Anything else is unpacked as
                    // a client code in bits 16-23, major in bits 8-15 and minor in bits 0-7; for
                    // example, 0x010203 gives client 1, major 2 and minor 3. If this call throws,
                    // supportFF stays true from the method lookup.
                    Method majorVersionMethod = clazzVibrationEffect.getMethod("checkIfRichTapSupport");
                    int result = (int) majorVersionMethod.invoke(null);
                    Log.d(TAG, "check FF Support result:" + result);
                    if(2 == result) {
                        supportFF = false;
                    } else if(1 == result) {
                        Utils.setNonFFVersionInFramework(true);
                    } else {
                        int clientCode = (result & 0xFF0000) >> 16;
                        int majorVersion = (result & 0xFF00) >> 8;
                        int minorVersion = (result & 0xFF);
                        Utils.setMajorVersion(majorVersion);
                        Utils.setMinorVersion(minorVersion);
                        Utils.setNonFFVersionInFramework(false);
                        Log.d(TAG, "clientCode:" + clientCode + " majorVersion:" + majorVersion + " minorVersion:" + minorVersion);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mFFApiSupport = supportFF;
            Log.d(TAG, "support FF api:" + mFFApiSupport);
            mHapticPlayerApiSupport = supportHapticPlayer();
            // True if either back end is usable. Callers then read the two flags to learn which
            // one.
            return mFFApiSupport || mHapticPlayerApiSupport;
        } else {
            canNotPlayInfo = "android api is lower than o,can not support!!";
            Log.e(TAG, canNotPlayInfo);
            return false;
        }
    }

    /**
     * Also called from supportFF, which stores its result in mHapticPlayerApiSupport.
     */
    public boolean supportHapticPlayer() {
        boolean hapticServiceSupport = HapticPlayerApi.a();
        Log.d(TAG, "support haptic player:" + hapticServiceSupport);
        return hapticServiceSupport;
    }

    /**
     * @param cancelNonFFAction if true, play back with our own implementation even if FF is supported;
     *                          otherwise FF is used when the system supports it
     */
    public void useNonFF(boolean cancelNonFFAction) {
        Log.d(TAG, "useNonFF start nonFF = " + !mFFEnable);
        // With FF support, the flag follows the argument, and true selects the fallback. Without
        // FF support the fallback is forced whatever the argument.
        if (supportFF()) {
            mFFEnable = !cancelNonFFAction;
        } else {
            Log.w(TAG, "the system doesn't integrate FF software");
            mFFEnable = false;
        }
        // the own playback thread is needed when not in FF mode
        if (isNonFFMode()) {
            // This guard keeps a single loop thread across repeated calls.
            if(mNonFFLoopThread == null) {
                mNonFFLoopThread = new NonFFLoopThread(mContext);
                mNonFFLoopThread.start();
            }
        } else {
            if(mNonFFLoopThread != null) {
                // Leaving non-FF mode implies mFFEnable is true, so no fallback path touches the
                // thread after it is released.
                mNonFFLoopThread.c();
                mNonFFLoopThread = null;
            }
        }
        Log.d(TAG, "useNonFF end nonFF = " + !mFFEnable);
    }

    /**
     * Re-runs supportFF, so each call also refreshes the support flags and logs.
     */
    public boolean isNonFFMode() {
        return !supportFF() || !mFFEnable;
    }

    /*
    @strength ranges from 1 to 100
     */
    public void playExtPreBaked(int effectId, int strength) {
        if (vibrator == null) {
            Log.e(TAG, "Please call the init method");
            return;
        }
        if (effectId < 0) {
            throw new IllegalArgumentException("Wrong parameter effect is null!");
        }
        if (strength < 1 || strength > 100) {
            throw new IllegalArgumentException(
                    "Wrong parameter {strength=" + strength
                            + "}, which should be between 1 and 100 included!");
        }
        // The fallback runs when FF is disabled or only the haptic player exists. It plays a fixed
        // 65 ms one-shot, with strength rescaled from 1..100 to 255; for example, 50 * 255 / 100
        // gives 127.
        if (!mFFEnable || (!mFFApiSupport && mHapticPlayerApiSupport)) {
            playExtPreBakedOnNonFF(65, strength * 255 / 100);
        } else {
            if (mFFApiSupport) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The task gets this instance, the id and the strength, and runs later on
                        // the shared executor. The catch here sees only failures from submission,
                        // not from the task.
                        mExcutor.execute(new ExtPreBakedTask(this, effectId, strength));
                    } else {
                        Log.e(TAG, "The system is low than 26,does not support FF!!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(TAG, "The system doesn't integrate FF software");
                }
            } else {
                Log.e(TAG, "FF is enabled ,no api support playExtPreBaked");
            }
        }
    }

    /**
     * play back the HE effect with specific transient and transition define by intensity and freq
     * @param intensity ranges from 0 to 100
     * @param freq ranges from 0 to 100
     */
    public void playExtPreBakedForHe(int intensity, int freq) {
        // Both inputs accept 0 through 100 inclusive.
        if (intensity < 0 || intensity > 100) {
            throw new IllegalArgumentException(
                    "Wrong parameter {intensity:" + intensity + "}, which should be between [1, 100]!");
        }
        if (freq < 0 || freq > 100) {
            throw new IllegalArgumentException(
                    "Wrong parameter {freq:" + freq + "}, which should be between [1, 100]!");
        }
        // Unlike playExtPreBaked, this fallback is taken only when FF is disabled. An intensity of
        // 0 becomes amplitude 1 through the clamp in playExtPreBakedOnNonFF. With FF enabled but
        // no FF API, the haptic player gets a transient JSON built from intensity and freq.
        if (!mFFEnable) {
            int effectId = HapticEngine.a(intensity, freq);
            playExtPreBakedOnNonFF(effectId, intensity);
        } else {
            if (mFFApiSupport) {
                mExcutor.execute(new ExtPreBakedHeTask(this, intensity, freq));
            } else if (mHapticPlayerApiSupport) {
                String jsonString = Utils.getTransientJsonString(intensity, freq);
                HapticPlayerApi.a(jsonString, 1);
            } else {
                Log.e(TAG, "FF is enabled ,no api support playExtPreBakedForHe");
            }
        }
    }

    /**
     * Amplitude is not checked here. On O and later, the platform's createOneShot rejects values
     * outside 1..255 other than its default-amplitude constant; before O the amplitude is ignored.
     * This method plays through the Vibrator in either mode.
     */
    public void playOneShot(long duration, int amplitude) {
        if (vibrator == null) {
            Log.e(TAG, "Please call the init method");
            return;
        }
        Log.d(TAG, "playOneShot amplitude:" + amplitude);
        if (!mFFEnable) {
            vibrator.cancel();
            mNonFFLoopThread.b();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect
                    .createOneShot(duration, amplitude));
        } else {
            vibrator.vibrate(duration);
        }
    }

    public void playEnvelope(int[] amplitudes, float[] scales, int[] freqs,
                             boolean brake) {
        playEnvelope(amplitudes, scales, freqs, brake, MAX_STRENGTH_VALUE);
    }

    public void playEnvelope(int[] amplitudes, float[] scales, int[] freqs,
                             boolean brake, int scale) {
        if (vibrator == null) {
            Log.e(TAG, "Please call the init method");
            return;
        }

        // Only indices 0 to 3 are checked and copied, so amplitudes and freqs each need at least
        // four entries, and so do scales for this loop. The fourth amplitudes entry becomes
        // timeGen, the fallback duration.
        for (int i = 0; i < 4; i++) {
            if (amplitudes[i] < 0) {
                throw new IllegalArgumentException("relative time can not be negative");
            }
            if (scales[i] < 0) {
                throw new IllegalArgumentException("scale can not be negative");
            }
            if (freqs[i] < 0) {
                throw new IllegalArgumentException("freq must be positive");
            }
        }

        // Accepts -1, or 1 through 255.
        if (scale < (-1) || scale == 0 || scale > 255) {
            throw new IllegalArgumentException(
                    "amplitude must either be DEFAULT_AMPLITUDE, "
                            + "or between 1 and 255 inclusive (amplitude="
                            + scale + ")");
        }

        // scaleGens matches the full length of scales, while the check above reads only four
        // entries.
        int slotCount = scales.length;

        int[] scaleGens = new int[slotCount];
        int timeGen;

        //generator parameters array
        int[] amplitudeGens = Arrays.copyOfRange(amplitudes, 0, 4);
        timeGen = amplitudeGens[3];

        if (!mFFEnable || (!mFFApiSupport && mHapticPlayerApiSupport)) {
            // Uses the larger of the two middle scales times scale as a one-shot amplitude over
            // timeGen ms. For example, scales 0.5 and 0.8 with scale 255 give 204.
            playEnvelopeOnNonFF(timeGen, (int) (Math.max(scales[1], scales[2]) * scale));
        } else {
            for (int i = 0; i < scales.length; i++) {
                // Scale factors become truncated percentages; for example, 0.5 becomes 50.
                scaleGens[i] = (int) ((scales[i]) * MAX_SCALE);
            }

            int[] freqGen = Arrays.copyOfRange(freqs, 0, 4);
            if (mFFApiSupport) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mExcutor.execute(new AudioReportConfig(this, amplitudeGens, scaleGens, freqGen, brake, scale));
                    } else {
                        Log.e(TAG, "The system is low than 26,does not support FF!!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.w(TAG, "The system doesn't integrate FF software");
                }
            } else {
                Log.e(TAG, "FF is enabled ,no api support playExtPreBakedForHe");
            }
        }
    }

    //amplitude means strength, it's equivalent to scale, which is absolute value
    public void playPattern(File patternFile, int loop) {
        playPattern(patternFile, loop, MAX_STRENGTH_VALUE);
    }

    public void playPattern(File patternFile, int loop, int amplitude) {
        if (vibrator == null) {
            Log.e(TAG, "Please call the init method");
            return;
        }
        if (loop < 1) {
            throw new IllegalArgumentException("Wrong parameter {loop: " + loop + "} less than 1!");
        }
        if (!Utils.validatePath(patternFile.getPath(), ".he")) {
            throw new IllegalArgumentException(
                    "Wrong parameter {patternFile: " + patternFile.getPath()
                            + "} doesn't exist or has wrong file format!");
        }
        // Lines are joined with no separator, so the text loses its line breaks before it reaches
        // any back end.
        StringBuilder result = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(patternFile)));
            String line;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Utils.fileMatchSuffix(patternFile.getPath(), ".he")) {
            // The fallback calls stop first and passes a processor with interval 0 and freq 0 to
            // the loop thread's a(). The FF task gets the read text, while the haptic player is
            // given the File itself.
            if (!mFFEnable) {
                stop();
                AudioStreamProcessor mAudioStreamProcessor = new AudioStreamProcessor(result.toString(), loop, 0, amplitude,0);
                mNonFFLoopThread.a(mAudioStreamProcessor);
            } else {
                if (mFFApiSupport) {
                    mExcutor.execute(new AudioDumpController(this, result, loop, amplitude));
                } else if (mHapticPlayerApiSupport) {
                    HapticPlayerApi.a(patternFile, loop, 0, amplitude, 0);
                } else {
                    Log.e(TAG, "no api support playPattern");
                }
            }
        } else {
            Log.e(TAG, "Input file is not he format!!");
        }
    }

    public void playPattern(String string, int loop) {
        playPattern(string,loop,MAX_STRENGTH_VALUE);
    }

    public void playPattern(String string, int loop, int amplitude) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Wrong parameter {string: " + string + "} is null!");
        }
        if (loop < 1) {
            throw new IllegalArgumentException("Wrong parameter {loop: " + loop + "} less than 1!");
        }
        // This overload has no vibrator check, so the fallback relies on the loop thread that init
        // set up.
        if (!mFFEnable) {
            stop();
            AudioStreamProcessor envelopeStreamProcessor =
                    new AudioStreamProcessor(string, loop, 0, amplitude,0);
            mNonFFLoopThread.a(envelopeStreamProcessor);
        } else {
            if (mFFApiSupport) {
                mExcutor.execute(new RtcStatsSource(this, string, loop, amplitude));
            } else if (mHapticPlayerApiSupport) {
                HapticPlayerApi.a(string, loop, 0, amplitude, 0);
            } else {
                Log.e(TAG, "no api support playPattern(string, loop, amplitude)");
            }
        }
    }

    public void playPattern(File patternFile, int loop, int interval, int amplitude, int freq) {
        if (vibrator == null) {
            Log.e(TAG, "Please call the init method");
            return;
        }
        if (loop < 1) {
            throw new IllegalArgumentException("Wrong parameter {loop: " + loop + "} less than 1!");
        }
        if (!Utils.validatePath(patternFile.getPath(), ".he")) {
            throw new IllegalArgumentException(
                    "Wrong parameter {patternFile: " + patternFile.getPath()
                            + "} doesn't exist or has wrong file format!");
        }
        StringBuilder result = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(patternFile)));
            String line;
            while ((line = br.readLine()) != null) {
                result.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Utils.fileMatchSuffix(patternFile.getPath(), ".he")) {
            if (!mFFEnable) {
                stop();
                // Same flow as the three-argument File overload, with interval and freq passed
                // through instead of 0.
                AudioStreamProcessor mAudioStreamProcessor = new AudioStreamProcessor(result.toString(), loop, interval, amplitude,freq);
                mNonFFLoopThread.a(mAudioStreamProcessor);
            } else {
                if (mFFApiSupport) {
                    mExcutor.execute(new PatternTask(this, result, loop, interval, amplitude, freq));
                } else if (mHapticPlayerApiSupport) {
                    HapticPlayerApi.a(patternFile, loop, interval, amplitude, freq);
                } else {
                    Log.e(TAG, "no api support playPattern(patternFile, loop, interval, amplitude, freq)");
                }
            }
        } else {
            Log.e(TAG, "Input file is not he format!!");
        }
    }

    public void playPattern(String string, int loop, int interval, int amplitude, int freq) {
        if (string == null || string.isEmpty()) {
            throw new IllegalArgumentException("Wrong parameter {string: " + string + "} is null!");
        }
        if (loop < 1) {
            throw new IllegalArgumentException("Wrong parameter {loop: " + loop + "} less than 1!");
        }
        // Interval must be within 0..1000 inclusive.
        if (interval < 0 || interval > 1000) {
            throw new IllegalArgumentException("Wrong parameter {interval: " + interval + "} less than 0, or greater than 1000!");
        }
        if (!mFFEnable) {
            stop();
            AudioStreamProcessor mAudioStreamProcessor = new AudioStreamProcessor(string, loop, interval, amplitude,freq);
            mNonFFLoopThread.a(mAudioStreamProcessor);
        } else {
            if (mFFApiSupport) {
                mExcutor.execute(new PatternStringTask(this, string, loop, interval, amplitude, freq));
            } else if (mHapticPlayerApiSupport) {
                HapticPlayerApi.a(string, loop, interval, amplitude, freq);
            } else {
                Log.e(TAG, "no api support playPattern(string, loop, interval, amplitude, freq)");
            }
        }
    }

    public void sendLoopParameter(int amplitude, int freq) {
        // Amplitude must be 1..255 and freq 0..1000, both inclusive.
        if (amplitude < 1 || amplitude > 255) {
            throw new IllegalArgumentException("Wrong parameter {amplitude: " + amplitude
                    + "}, which should be [1, 255]!");
        }
        if (freq < 0 || freq > 1000) {
            throw new IllegalArgumentException(
                    "Wrong parameter {interval: " + freq + "}, which should be [0, 1000]!");
        }

        // Unlike playPattern, stop is not called first. The fallback builds a processor with a
        // null pattern and loop -1 and passes it to b(...) rather than a(...).
        if (!mFFEnable) {
            AudioStreamProcessor parameterStreamProcessor =
                    new AudioStreamProcessor(null, -1, freq, amplitude,-1);
            mNonFFLoopThread.b(parameterStreamProcessor);
        } else {
            if (mFFApiSupport) {
                mExcutor.execute(new LoopParameterTask(this, freq, amplitude));
            } else if (mHapticPlayerApiSupport) {
                HapticPlayerApi.a(freq, amplitude, 0);
            } else {
                Log.e(TAG, "no api support sendLoopParameter(amplitude, interval) ");
            }
        }
    }


    public void sendLoopParameter(int amplitude, int freq, int interval) {
        if (amplitude < 1 || amplitude > 255) {
            throw new IllegalArgumentException("Wrong parameter {amplitude: " + amplitude
                    + "}, which should be [1, 255]!");
        }
        if (freq < 0 || freq > 1000) {
            throw new IllegalArgumentException(
                    "Wrong parameter {interval: " + freq + "}, which should be [0, 1000]!");
        }

        // Same as the two-argument form, except that interval is forwarded where that form passes
        // -1.
        if (!mFFEnable) {
            AudioStreamProcessor parameterStreamProcessor =
                    new AudioStreamProcessor(null, -1, freq, amplitude,interval);
            mNonFFLoopThread.b(parameterStreamProcessor);
        } else {
            if (mFFApiSupport) {
                mExcutor.execute(new LoopParameterFreqTask(this, freq, amplitude,interval));
            } else if (mHapticPlayerApiSupport) {
                HapticPlayerApi.a(freq, amplitude, interval);
            } else {
                Log.e(TAG, "no api support sendLoopParameter(amplitude, interval, freq)");
            }
        }
    }

    public void playRTPStream(String filePath) {
        playRTPStream(filePath, MAX_STRENGTH_VALUE);
    }
    public void playRTPStream(String filePath, int strength) {
        if (vibrator == null) {
            Log.e(TAG, "Please call the init method");
            return;
        }
        // Only paths that pass the .act check reach playback.
        if (!Utils.validatePath(filePath, SUFFIX_ACT)) {
            throw new IllegalArgumentException(
                    "Wrong parameter {filePath: " + filePath + "} doesn't exist or has illegal format!");
        }
        // The fallback parses and plays the file on the caller's thread, including all file reads.
        // The FF branch parses nothing here and hands the path and strength to a task on the
        // executor.
        if (!mFFEnable || (!mFFApiSupport && mHapticPlayerApiSupport)) {
            playStreamOnNonFF(filePath, strength);
            return;
        }
        if (mFFApiSupport) {
            mExcutor.execute(new HapticStreamTask(this, filePath, strength));
        } else {
            Log.d(TAG, "FF is enabled ,use haptic player api ,but haven't api support playRTPStream");
        }
    }

    /**
     * Plays through the platform Vibrator in every mode. repeat is an index into pattern, and -1
     * means play once, as the platform defines.
     */
    public void playWaveform(long[] pattern, int repeat) {
        if (vibrator == null) {
            Log.e(TAG, "Please call the init method");
            return;
        }
        if (!mFFEnable) {
            vibrator.cancel();
            mNonFFLoopThread.b();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, repeat));
        } else {
            vibrator.vibrate(pattern, repeat);
        }
    }

    /**
     * Before O the amplitudes array is dropped. On O and later the platform requires it to have
     * the same length as pattern.
     */
    public void playWaveform(long[] pattern, int[] amplitudes, int repeat) {
        if (vibrator == null) {
            Log.e(TAG, "Please call the init method");
            return;
        }
        if (!mFFEnable) {
            vibrator.cancel();
            mNonFFLoopThread.b();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, repeat));
        } else {
            vibrator.vibrate(pattern, repeat);
        }
    }

    /**
     * stop current FF effect which is playing
     */
    public void stop() {
        Log.d(TAG, "stop");
        // Stops the active back end according to the mode. After quit, a null mContext skips the
        // FF engine call.
        if (!mFFEnable) {
            if (mNonFFLoopThread != null) {
                mNonFFLoopThread.b();
            }
        } else {
            if (mFFApiSupport) {
                if (mContext != null) {
                    HapticEngine.a(mContext).a();
                }
            } else if (mHapticPlayerApiSupport) {
                HapticPlayerApi.b();
            }
        }
        // Cancelling here also ends one-shots and waveforms that the play methods started on the
        // Vibrator in either mode.
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * quit the FFHapticUtils, free the resource
     */
    public void quit() {
        // Clearing sInstance makes the next getInstance build a new object, which needs init
        // again. The loop-thread check runs isNonFFMode, and so supportFF, which still sees the
        // Vibrator set by init.
        freeSharedMemory();
        sInstance = null;
        mContext = null;
        if (isNonFFMode() && mNonFFLoopThread != null) {
            mNonFFLoopThread.c();
            mNonFFLoopThread = null;
        }
    }
}
