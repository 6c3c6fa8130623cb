/*
 * Wraps the native FFVoiceMagicVoiceEngine library for voice changing, sound-effect mixing and PCM
 * file processing. A static initializer loads the library once and records the outcome in
 * sAPISupported. Each Java wrapper method checks that flag first and, when it is false, returns
 * FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED, false or nothing instead of calling native code.
 * Static methods act on engine-wide native state. Instance methods pass the nativeId handle
 * obtained in the constructor, so each instance drives its own native object. init takes an
 * Android Context and hands the native side a persisted device id plus cache and external
 * directories before calling initJni.
 */
package com.FF.voiceengine;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class FFVoiceMagicVoiceChanger {
    private static String TAG = "FFVoiceMagicVoiceChanger";

    /**
     * The state values are distinct powers of two (1, 2, 4), and getState returns the native state
     * for comparison with them.
     */
    public static int FFRTC_MAGICVOICE_STATE_INITED = 1;
    public static int FFRTC_MAGICVOICE_STATE_STARTED = 2;
    public static int FFRTC_MAGICVOICE_STATE_STOPPED = 4;

    // 变声状态返回码定义
    public static int FFRTC_MAGICVOICE_ERROR_UNKNOWN = -100; // 未知错误
    /**
     * This class itself only produces FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED (-5), when the
     * library failed to load; any other value a wrapper returns is exactly what the native call
     * returned.
     */
    public static final int FFRTC_MAGICVOICE_SUCCESS = 0; // 正常
    public static final int FFRTC_MAGICVOICE_ERROR_ILLEGAL_SDK = -1; // 非法SDK包
    public static final int FFRTC_MAGICVOICE_ERROR_TOKEN_ERROR = -2; // TOKEN错误
    public static final int FFRTC_MAGICVOICE_ERROR_INVALID_PARAM = -3; // 参数错误
    public static final int FFRTC_MAGICVOICE_ERROR_WRONG_STATE = -4; // API状态错误
    public static final int FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED = -5; // 不支持该特性
    public static final int FFRTC_MAGICVOICE_ERROR_EQ_BAND_NOT_FIND = -6; // 未找到该EQ波段
    public static final int FFRTC_MAGICVOICE_ERROR_EXPIRED = -7; // 过期
    public static final int FFRTC_MAGICVOICE_ERROR_WRONG_FILE_PATH = -8; // 传入文件路径错误
    public static final int FFRTC_MAGICVOICE_ERROR_OUT_OF_MEMORY = -9; //  内存分配失败
    public static final int FFRTC_MAGICVOICE_ERROR_NETWORK_ERROR = -10; // 网络错误
    public static final int FFRTC_MAGICVOICE_ERROR_SERVER_INTER_ERROR = -11; // 服务器内部错误

    public static final int FFRTC_MAGICVOICE_ERROR_SOUND_TOO_SHORT = -12; // 语音数据长度过短
    public static final int FFRTC_MAGICVOICE_ERROR_SOUND_NO_VOICED_FRAMES = -13; // 语音数据里没有人声帧

    // 本地成员变量
	// for internal use!
    private final long nativeId;
    /**
     * Set by init to the same id that is passed to setUUIDJni.
     */
    private static String mUUIDString = null;
    private static String mDeviceIMEIString = null;

    /**
     * Volatile and written only by the static initializer; it reads false afterwards only if
     * loadLibrary threw.
     */
    private static volatile boolean sAPISupported = true;
    static {
        try {
            System.loadLibrary("FFVoiceMagicVoiceEngine");
            sAPISupported = true;
            Log.i(TAG, "FFVoiceMagicVoiceEngine LoadLibrary Success !!");
        } catch (Throwable e) {
            sAPISupported = false;
            Log.e(TAG, "FFVoiceMagicVoiceEngine LoadLibrary Failed !!");
        }
    }


    // XORs every character with 0x12
    private static String atest(String content) {
        // Applying the XOR twice restores the input because x^k^k == x; for example 'A' (0x41)
        // becomes 'S' (0x53) and back; an empty input gives an empty result.
        StringBuilder sb=new StringBuilder();
        for(int i=0; i<content.length(); i++){
            sb.append((char)(content.charAt(i)^0x12));
        }
        return sb.toString();
    }
    // Construct a MagicVoice instance
    public FFVoiceMagicVoiceChanger() {
        // Without the library the handle is 0, and the instance wrappers never pass it on because
        // each checks sAPISupported first.
        this.nativeId = !sAPISupported ? 0 : nativeLockJni();
    }

    public static boolean getMagicVoiceSupported() {
        return sAPISupported;
    }

    public static int getSdkVersion() {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return FFVoiceMagicVoiceChanger.getSdkVersionJni();
    }

    public static  int setUserInfo(String deviceID, String channelID, String userID, String userName, String token) {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return FFVoiceMagicVoiceChanger.setUserInfoJni(deviceID, channelID, userID, userName, token);
    }

    public static  void setTestServer(boolean isTestServer) {
        if (!sAPISupported) {
            return;
        }
        FFVoiceMagicVoiceChanger.setTestServerJni(isTestServer);
    }

    public static void init(android.content.Context ctx) {
        if (!sAPISupported) {
            return;
        }

        // Replaces null with an empty string so the device-string check below always sees a
        // String.
        if (null == mDeviceIMEIString) {
            mDeviceIMEIString = "";
        }

        try {
            String _UUIDString = null;
            // Mode 0 is Context.MODE_PRIVATE; the file FFVoiceCommon keeps the id under the key
            // uuid, and the empty default means none has been saved yet.
            SharedPreferences sharedata = ctx.getSharedPreferences("FFVoiceCommon", 0);
            _UUIDString = sharedata.getString("uuid", "");
            // First run only: use the device string if it is non-empty, otherwise a random UUID,
            // then persist it so every later init reuses the same id.
            if (_UUIDString.length() == 0) {
                if (mDeviceIMEIString != null && mDeviceIMEIString.length() != 0) {
                    _UUIDString = mDeviceIMEIString;
                }
                else {
                    _UUIDString = UUID.randomUUID().toString();
                }

                SharedPreferences.Editor sharedataEditor = sharedata.edit();
                sharedataEditor.putString("uuid", _UUIDString);
                // commit writes synchronously, so the id is stored before init continues.
                sharedataEditor.commit();
            }
            mUUIDString = _UUIDString;
            setUUIDJni(_UUIDString);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Each directory is passed only when Android returns one; getExternalFilesDir returns null
        // when external storage is unavailable, and that native path is then not set.
        java.io.File dirInternal = ctx.getCacheDir();
        if (null != dirInternal) {
            setDocumentPathJni(dirInternal.toString());
        }
        java.io.File dirExternal = ctx.getExternalFilesDir("");
        if (null != dirExternal) {
            setExternalDocumentPathJni(dirExternal.toString());
        }

        // Called last, after the id and both directories have been handed to native code.
        initJni();
    }

    public static void destroy() {
        if (!sAPISupported) {
            return;
        }
        destroyJni();
    }

    public int setProcessUnitMS(int nUnitMC) {
		if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        // Passes this instance's handle, so the setting targets the native object created in the
        // constructor rather than engine-wide state.
        return setProcessUnitMSJni(nativeId, nUnitMC);
    }

    public int numSamples()
    {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        // A negative result is either -5 from the Java check or a native error code, so check the
        // sign before treating it as a count.
        return numSamplesJni(nativeId);
    }

    public int getSamples(byte[] lpBuffer,int bufSize)
    {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        // lpBuffer and bufSize go to native code unchanged; the result is forwarded as-is, so
        // callers must check for a negative code before using it as a size.
        return getSamplesJni(nativeId, lpBuffer, bufSize);
    }

    public int setOverlapSmoothMs(int smoothMS)
    {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return setOverlapSmoothMsJni(nativeId, smoothMS);
    }

    public int setOverlapFactor(double fFactor)
    {
		if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return setOverlapFactorJni(nativeId, fFactor);
    }

    public int setChannels(int nChannels)
    {
		if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return setChannelsJni(nativeId, nChannels);
    }

    public int setSampleRate(int nSampleRate)
    {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return setSampleRateJni(nativeId, nSampleRate);
    }

    /**
     * Per-instance call that passes only the handle, unlike putSamples and getSamples, which also
     * pass a buffer.
     */
    public int flushBuffer()
    {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return flushBufferJni(nativeId);
    }

    public int putSamples(byte[] lpBuffer,int bufSize,int sampleRate)
    {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        // The sample rate is passed with every buffer, in addition to any rate set earlier through
        // setSampleRate.
        return putSamplesJni(nativeId, lpBuffer, bufSize, sampleRate);
    }
    public int getState()
    {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        // Without the library this returns -5, which matches none of the state constants 1, 2 or
        // 4.
        return getStateJni(nativeId);
    }

    public int start(){
		if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        // start and stop return the native result, so a state error arrives as
        // FFRTC_MAGICVOICE_ERROR_WRONG_STATE (-4) from native code.
        return startJni(nativeId);
    }

    public int stop(){
		if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return stopJni(nativeId);
    }

    // 是否使用MAC混淆
    public static void setMacMix(boolean bMacMixer) {
		if (!sAPISupported) {
            return;
        }
        // Engine-wide flag forwarded as given; with no library the call does nothing and reports
        // nothing.
        setMacMixJni(bMacMixer);
    }

    public static int setMagicVoiceAdjust(double fAdjastPitch, double fAdjastVolume) {
		if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        // Pitch and volume adjustments are static, so they apply engine-wide rather than to one
        // instance.
        return setMagicVoiceAdjustJni(fAdjastPitch, fAdjastVolume);
    }

    public static boolean getMagicVoiceEffectEnabled() {
        if (!sAPISupported) {
            // Reports false without the library, the same as a disabled effect.
            return false;
        }
        return getMagicVoiceEffectEnabledJni();
    }

    public static FFVoiceMagicVoiceAudioType getAudioType(byte[] lpBuffer, int bufSize, int alreadyGotFrams, int numOfFrames) {
        if (!sAPISupported) {
            // The return type is an object, so no error code fits; the placeholder carries
            // numOfFrames in m_gender and 0 in m_pitchLevel.
            FFVoiceMagicVoiceAudioType typeInfo = new FFVoiceMagicVoiceAudioType();
            typeInfo.m_gender = numOfFrames;
            typeInfo.m_pitchLevel = 0;
            return typeInfo;
        }
        return getAudioTypeJni(lpBuffer, bufSize, alreadyGotFrams, numOfFrames);
    }

    public static int setPcmDumpDir(String strDumpPath, boolean bEnableDump) {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        // strDumpPath and bEnableDump are forwarded together, so the dump directory and on/off
        // state are set in one call.
        return setPcmDumpDirJni(strDumpPath, bEnableDump);
    }

    public static int setMagicVoiceInfo(String strMagicVoiceInfo) {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return setMagicVoiceInfoJni(strMagicVoiceInfo);
    }

    public static int clearMagicVoiceInfo() {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        // Takes no arguments and clears the engine-wide info set by setMagicVoiceInfo.
        return clearMagicVoiceInfoJni();
    }

    public static int setSoundEffectMixInfo(String strFile) {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return setSoundEffectMixInfoJni(strFile);
    }

    public static int parseSoundEffectMixInfoWithBuffer(byte[] buffer, int bufSize, double vol, int nNumSamplePerSec, int nNumOfChannels)    {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        // Passes the caller's buffer with its size, volume, sample rate and channel count in one
        // call; stopSoundEffectMixInfoWithBuffer is the matching static stop call.
        return parseSoundEffectMixInfoWithBufferJni(buffer, bufSize, vol, nNumSamplePerSec, nNumOfChannels);
    }

    public static int stopSoundEffectMixInfoWithBuffer() {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return stopSoundEffectMixInfoWithBufferJni();
    }

    public static int stopSoundEffectMix() {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return stopSoundEffectMixJni();
    }

    public static int getAudioSamplerate()  {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return getAudioSamplerateJni();
    }

    public static int getAudioBuf(byte[] outBuf) {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        // The result is forwarded unchanged, so -5 can reach the caller as well as any native
        // result.
        return getAudioBufJni(outBuf);
    }

    public static void closeAudioFile() {
        if (!sAPISupported) {
            return;
        }
        // Does nothing without the library, so there is no way to tell whether a file was closed.
        closeAudioFileJni();
    }

    public static int initAudioPlayer(String strMusicFile, int nSampleRate ) {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        // Forwards the music file path and sample rate unchanged and returns -5 when the library
        // is missing.
        return initAudioPlayerJni(strMusicFile, nSampleRate);
    }

    public static int processPCMFile(String strMagicVoiceInfo, int nType, int isReverb, int bufMode, String strInputPCM)    {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return processPCMFileJni(strMagicVoiceInfo, nType, isReverb, bufMode, strInputPCM);
    }

    public static int processVoiceFile(String strOutPCMFile, String strOutMagicVoiceFile, int nType, int nIsReverb) {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        // The two file-processing calls take the same four arguments and differ only in which
        // native entry point they reach.
        return processVoiceFileJni(strOutPCMFile, strOutMagicVoiceFile, nType, nIsReverb);
    }

    public static int processVoiceFileForRealTime(String strOutPCMFile, String strOutMagicVoiceFile, int nType, int nIsReverb) {
        if (!sAPISupported) {
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return processVoiceFileForRealTimeJni(strOutPCMFile, strOutMagicVoiceFile, nType, nIsReverb);
    }

    public static double audioCompareFile(String strRef, String strAudio, int nRefSampleRate, int nAudioSampleRate) {
        if (!sAPISupported) {
            // The int code widens to -5.0 here because the method returns a double.
            return FFRTC_MAGICVOICE_ERROR_API_NOT_SUPPORTED;
        }
        return audioCompareFileJni(strRef, strAudio, nRefSampleRate, nAudioSampleRate);
    }


    @Override
    protected void finalize() throws Throwable {
		// Runs when the collector finalizes the instance, so the native object can outlive its
		// last use by an unbounded time.
		releaseJni(nativeId);
    }

    // Native Methods
    private native long nativeLockJni();

	private native void releaseJni(long nativeId);

	private native int startJni(long nativeId);

    private native int stopJni(long nativeId);

    private native int setProcessUnitMSJni(long nativeId,int nUnitMS);

	private native int numSamplesJni(long nativeId);

	private native int getSamplesJni(long nativeId,byte[] lpBuffer,int bufSize);

    private native int flushBufferJni(long nativeId);

    private native int setOverlapSmoothMsJni(long nativeId,int overlapSmoothMS);

    private native int setOverlapFactorJni(long nativeId,double fFactor);

    private native int setChannelsJni(long nativeId,int nChannels);

    private native int setSampleRateJni(long nativeId,int nSampleRate);

    private native int putSamplesJni(long nativeId,byte[] lpBuffer,int bufSize,int nSampleRate);
    private native int getStateJni(long nativeId);

    private static native int getSdkVersionJni();

    private static native void initJni();

    private static native void setDocumentPathJni(String strPath);
    private static native void setExternalDocumentPathJni(String strPath);

    private static native int setUserInfoJni(String deviceID, String channelID, String userID, String userName, String token);
    private static native void setTestServerJni(boolean isTestServer);
    private static native void setUUIDJni(String uuid);
    private static native void setMacMixJni(boolean bMacMixer);
    private static native int setMagicVoiceAdjustJni(double fAdjastPitch, double fAdjastVolume);
    /**
     * Public, unlike the other native methods, so it can be called directly without the
     * sAPISupported check that getAudioType adds.
     */
    public static native FFVoiceMagicVoiceAudioType getAudioTypeJni(byte[] lpBuffer, int bufSize, int alreadyGotFrams, int numOfFrames);
    private static native int setPcmDumpDirJni(String strPCMFile, boolean bDump);
    private static native boolean getMagicVoiceEffectEnabledJni();
    private static native int setMagicVoiceInfoJni(String strMagicVoiceInfo);
    private static native int clearMagicVoiceInfoJni();


    private static native int setSoundEffectMixInfoJni(String strFile);
    private static native int parseSoundEffectMixInfoWithBufferJni(byte[] buffer,int bufSize,double vol,int nNumSamplePerSec,int nNumOfChannels);
    private static native int stopSoundEffectMixInfoWithBufferJni();
    private static native int stopSoundEffectMixJni();
    private static native int getAudioSamplerateJni();
    private static native int getAudioBufJni(byte[] outBuf);
    private static native void closeAudioFileJni();
    private static native int initAudioPlayerJni(String strMusicFile, int nSampleRate);
    private static native int processPCMFileJni(String strMagicVoiceInfo, int nType, int isReverb, int bufMode, String strInputPCM);
    private static native int processVoiceFileJni(String strOutPCMFile, String strOutMagicVoiceFile, int nType, int nIsReverb);
    private static native int processVoiceFileForRealTimeJni(String strOutPCMFile, String strOutMagicVoiceFile, int nType, int nIsReverb);
    private static native double audioCompareFileJni(String strRef, String strAudio, int nRefSampleRate, int nAudioSampleRate);
    private static native void destroyJni();
}
