/*
 * Stands in for libFFVoiceMagicVoiceEngine.so, the native voice-changing engine that
 * com.FF.voiceengine.FFVoiceMagicVoiceChanger loads; it is not to be had. It passes audio through
 * unchanged and answers success; each buffer put in is reported to IFFVoiceStatusCallback with its
 * volume level (0 to 100). The build compiles it with gcc for the JVM's library path.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_FF_voiceengine_FFVoiceMagicVoiceChanger_##name

enum { STATE_INITED = 1, STATE_STARTED = 2, STATE_STOPPED = 4 };
enum { SUCCESS = 0, ERROR_INVALID_PARAM = -3, ERROR_WRONG_FILE_PATH = -8, ERROR_OUT_OF_MEMORY = -9 };

typedef struct {
    int state;
    int sampleRate;
    int channels;
    unsigned char *buf;
    int len;
} Changer;

static char deviceId[256] = "", channelId[256] = "";
static int effectEnabled = 0;
static int playerSampleRate = 0;
static FILE *player = NULL;

static void copyString(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Volume level of 16-bit little-endian PCM: its RMS out of full scale, 0 to 100. */
static int volumeLevel(const unsigned char *pcm, int len) {
    double sum = 0;
    int n = len / 2;
    for (int i = 0; i < n; i++) {
        short v = (short) (pcm[2 * i] | (pcm[2 * i + 1] << 8));
        sum += (double) v * v;
    }
    return n == 0 ? 0 : (int) (sqrt(sum / n) * 100 / 32767 + 0.5);
}

static void reportVoiceStatus(JNIEnv *env, int level) {
    jclass statusClass = (*env)->FindClass(env, "com/FF/voiceengine/VoiceStatus");
    jclass callback = (*env)->FindClass(env, "com/FF/voiceengine/IFFVoiceStatusCallback");
    if (statusClass == NULL || callback == NULL) return;
    jobject status = (*env)->NewObject(env, statusClass, (*env)->GetMethodID(env, statusClass, "<init>", "()V"));
    (*env)->SetIntField(env, status, (*env)->GetFieldID(env, statusClass, "volumeLevel", "I"), level);
    jmethodID on = (*env)->GetStaticMethodID(env, callback, "onVoiceStatus",
            "(Ljava/lang/String;Ljava/lang/String;Lcom/FF/voiceengine/VoiceStatus;)V");
    (*env)->CallStaticVoidMethod(env, callback, on, (*env)->NewStringUTF(env, deviceId),
            (*env)->NewStringUTF(env, channelId), status);
}

static int copyFile(JNIEnv *env, jstring from, jstring to) {
    char in[4096], out[4096], data[8192];
    copyString(env, from, in, sizeof in);
    copyString(env, to, out, sizeof out);
    FILE *f = fopen(in, "rb");
    if (f == NULL) return ERROR_WRONG_FILE_PATH;
    FILE *g = fopen(out, "wb");
    if (g == NULL) {
        fclose(f);
        return ERROR_WRONG_FILE_PATH;
    }
    size_t n;
    while ((n = fread(data, 1, sizeof data, f)) > 0) fwrite(data, 1, n, g);
    fclose(f);
    fclose(g);
    return SUCCESS;
}

JNIEXPORT jlong JNICALL FN(nativeLockJni)(JNIEnv *env, jobject self) {
    Changer *c = calloc(1, sizeof(Changer));
    c->state = STATE_INITED;
    c->sampleRate = 16000;
    c->channels = 1;
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL FN(releaseJni)(JNIEnv *env, jobject self, jlong id) {
    Changer *c = (Changer *) (intptr_t) id;
    if (c == NULL) return;
    free(c->buf);
    free(c);
}

JNIEXPORT jint JNICALL FN(startJni)(JNIEnv *env, jobject self, jlong id) {
    ((Changer *) (intptr_t) id)->state = STATE_STARTED;
    return SUCCESS;
}

JNIEXPORT jint JNICALL FN(stopJni)(JNIEnv *env, jobject self, jlong id) {
    ((Changer *) (intptr_t) id)->state = STATE_STOPPED;
    return SUCCESS;
}

JNIEXPORT jint JNICALL FN(setProcessUnitMSJni)(JNIEnv *env, jobject self, jlong id, jint ms) { return SUCCESS; }

JNIEXPORT jint JNICALL FN(numSamplesJni)(JNIEnv *env, jobject self, jlong id) {
    return ((Changer *) (intptr_t) id)->len / 2;
}

/* Hands out up to bufSize bytes of what was put in; returns the bytes given. */
JNIEXPORT jint JNICALL FN(getSamplesJni)(JNIEnv *env, jobject self, jlong id, jbyteArray out, jint bufSize) {
    Changer *c = (Changer *) (intptr_t) id;
    int n = bufSize < c->len ? bufSize : c->len;
    if (n < 0 || n > (*env)->GetArrayLength(env, out)) return ERROR_INVALID_PARAM;
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) c->buf);
    memmove(c->buf, c->buf + n, c->len - n);
    c->len -= n;
    return n;
}

JNIEXPORT jint JNICALL FN(flushBufferJni)(JNIEnv *env, jobject self, jlong id) { return SUCCESS; }

JNIEXPORT jint JNICALL FN(setOverlapSmoothMsJni)(JNIEnv *env, jobject self, jlong id, jint ms) { return SUCCESS; }

JNIEXPORT jint JNICALL FN(setOverlapFactorJni)(JNIEnv *env, jobject self, jlong id, jdouble f) { return SUCCESS; }

JNIEXPORT jint JNICALL FN(setChannelsJni)(JNIEnv *env, jobject self, jlong id, jint n) {
    if (n < 1) return ERROR_INVALID_PARAM;
    ((Changer *) (intptr_t) id)->channels = n;
    return SUCCESS;
}

JNIEXPORT jint JNICALL FN(setSampleRateJni)(JNIEnv *env, jobject self, jlong id, jint rate) {
    if (rate < 1) return ERROR_INVALID_PARAM;
    ((Changer *) (intptr_t) id)->sampleRate = rate;
    return SUCCESS;
}

JNIEXPORT jint JNICALL FN(putSamplesJni)(JNIEnv *env, jobject self, jlong id, jbyteArray in, jint bufSize, jint rate) {
    Changer *c = (Changer *) (intptr_t) id;
    if (in == NULL || bufSize < 0 || bufSize > (*env)->GetArrayLength(env, in)) return ERROR_INVALID_PARAM;
    unsigned char *buf = realloc(c->buf, c->len + bufSize);
    if (buf == NULL) return ERROR_OUT_OF_MEMORY;
    c->buf = buf;
    (*env)->GetByteArrayRegion(env, in, 0, bufSize, (jbyte *) (buf + c->len));
    reportVoiceStatus(env, volumeLevel(buf + c->len, bufSize));
    c->len += bufSize;
    return SUCCESS;
}

JNIEXPORT jint JNICALL FN(getStateJni)(JNIEnv *env, jobject self, jlong id) {
    return ((Changer *) (intptr_t) id)->state;
}

JNIEXPORT jint JNICALL FN(getSdkVersionJni)(JNIEnv *env, jclass cls) { return 1; }

JNIEXPORT void JNICALL FN(initJni)(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL FN(setDocumentPathJni)(JNIEnv *env, jclass cls, jstring path) {}

JNIEXPORT void JNICALL FN(setExternalDocumentPathJni)(JNIEnv *env, jclass cls, jstring path) {}

JNIEXPORT jint JNICALL FN(setUserInfoJni)(JNIEnv *env, jclass cls, jstring device, jstring channel, jstring user,
        jstring name, jstring token) {
    copyString(env, device, deviceId, sizeof deviceId);
    copyString(env, channel, channelId, sizeof channelId);
    return SUCCESS;
}

JNIEXPORT void JNICALL FN(setTestServerJni)(JNIEnv *env, jclass cls, jboolean test) {}

JNIEXPORT void JNICALL FN(setUUIDJni)(JNIEnv *env, jclass cls, jstring uuid) {}

JNIEXPORT void JNICALL FN(setMacMixJni)(JNIEnv *env, jclass cls, jboolean mix) {}

JNIEXPORT jint JNICALL FN(setMagicVoiceAdjustJni)(JNIEnv *env, jclass cls, jdouble pitch, jdouble volume) { return SUCCESS; }

JNIEXPORT jobject JNICALL FN(getAudioTypeJni)(JNIEnv *env, jclass cls, jbyteArray buf, jint bufSize, jint got, jint frames) {
    jclass type = (*env)->FindClass(env, "com/FF/voiceengine/FFVoiceMagicVoiceAudioType");
    return (*env)->NewObject(env, type, (*env)->GetMethodID(env, type, "<init>", "()V"));
}

JNIEXPORT jint JNICALL FN(setPcmDumpDirJni)(JNIEnv *env, jclass cls, jstring path, jboolean dump) { return SUCCESS; }

JNIEXPORT jboolean JNICALL FN(getMagicVoiceEffectEnabledJni)(JNIEnv *env, jclass cls) { return effectEnabled; }

JNIEXPORT jint JNICALL FN(setMagicVoiceInfoJni)(JNIEnv *env, jclass cls, jstring info) {
    effectEnabled = info != NULL && (*env)->GetStringUTFLength(env, info) > 0;
    return SUCCESS;
}

JNIEXPORT jint JNICALL FN(clearMagicVoiceInfoJni)(JNIEnv *env, jclass cls) {
    effectEnabled = 0;
    return SUCCESS;
}

JNIEXPORT jint JNICALL FN(setSoundEffectMixInfoJni)(JNIEnv *env, jclass cls, jstring file) { return SUCCESS; }

JNIEXPORT jint JNICALL FN(parseSoundEffectMixInfoWithBufferJni)(JNIEnv *env, jclass cls, jbyteArray buf, jint size,
        jdouble vol, jint rate, jint channels) { return SUCCESS; }

JNIEXPORT jint JNICALL FN(stopSoundEffectMixInfoWithBufferJni)(JNIEnv *env, jclass cls) { return SUCCESS; }

JNIEXPORT jint JNICALL FN(stopSoundEffectMixJni)(JNIEnv *env, jclass cls) { return SUCCESS; }

JNIEXPORT jint JNICALL FN(getAudioSamplerateJni)(JNIEnv *env, jclass cls) { return playerSampleRate; }

/* Reads the next bytes of the file opened by initAudioPlayerJni; returns how many, 0 at its end. */
JNIEXPORT jint JNICALL FN(getAudioBufJni)(JNIEnv *env, jclass cls, jbyteArray out) {
    if (player == NULL) return 0;
    jsize size = (*env)->GetArrayLength(env, out);
    jbyte *buf = (*env)->GetByteArrayElements(env, out, NULL);
    int n = (int) fread(buf, 1, size, player);
    (*env)->ReleaseByteArrayElements(env, out, buf, 0);
    return n;
}

JNIEXPORT void JNICALL FN(closeAudioFileJni)(JNIEnv *env, jclass cls) {
    if (player != NULL) fclose(player);
    player = NULL;
}

JNIEXPORT jint JNICALL FN(initAudioPlayerJni)(JNIEnv *env, jclass cls, jstring file, jint rate) {
    char path[4096];
    copyString(env, file, path, sizeof path);
    FN(closeAudioFileJni)(env, cls);
    player = fopen(path, "rb");
    if (player == NULL) return ERROR_WRONG_FILE_PATH;
    playerSampleRate = rate;
    return SUCCESS;
}

JNIEXPORT jint JNICALL FN(processPCMFileJni)(JNIEnv *env, jclass cls, jstring info, jint type, jint reverb, jint mode,
        jstring input) {
    char path[4096];
    copyString(env, input, path, sizeof path);
    FILE *f = fopen(path, "rb");
    if (f == NULL) return ERROR_WRONG_FILE_PATH;
    fclose(f);
    return SUCCESS;
}

JNIEXPORT jint JNICALL FN(processVoiceFileJni)(JNIEnv *env, jclass cls, jstring pcm, jstring out, jint type, jint reverb) {
    return copyFile(env, pcm, out);
}

JNIEXPORT jint JNICALL FN(processVoiceFileForRealTimeJni)(JNIEnv *env, jclass cls, jstring pcm, jstring out, jint type,
        jint reverb) {
    return copyFile(env, pcm, out);
}

JNIEXPORT jdouble JNICALL FN(audioCompareFileJni)(JNIEnv *env, jclass cls, jstring ref, jstring audio, jint refRate,
        jint rate) { return 0; }

JNIEXPORT void JNICALL FN(destroyJni)(JNIEnv *env, jclass cls) {}
