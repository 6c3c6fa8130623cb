/*
 * Chooses capture-side echo cancellation, noise suppression and gain control, checking each choice
 * against what the platform and the native library support, and falls back to WebRTC defaults when
 * a choice is unavailable. The constructor only stores the config and the requested AEC. configure
 * must then run: it sets the hardware AEC, hardware NS and delay-estimation switches on the
 * JavaAudioDeviceModule.Builder and records the resolved algorithms, support flags and fallback
 * flags in fields. buildConstraints turns those fields and config values into mandatory
 * MediaConstraints for the native processing module, mostly as '#'-joined positional parameter
 * strings. describePipeline prints the same resolved state as a readable report, and
 * setRecordSource only feeds that report.
 */
package app.audio.processing;

import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import com.ixtefen.android.vodka.model.VodkaNetConfigs;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

import com.zalsabex.sdk.helper.Logger;

/**
 * 采集侧音频处理算法选择器.
 * 对 AEC/NS/AGC 做互斥选择并配置 JavaAudioDeviceModule.Builder,
 * 再把 WebRTC MediaConstraints 拼给 native APM.
 */
public class AudioProcessingPipeline {
    /**
     * Config values are read again on every buildConstraints and describePipeline call rather than
     * cached, but the algorithm choices are fixed only when configure runs.
     */
    private final VodkaNetConfigs config;
    /**
     * Fixed at construction. The AEC choice comes from here rather than from config, while NS and
     * AGC are read from config inside configureNs and configureAgc.
     */
    private final VodkaNetConfigs.AudioAecAlg requestedAec;
    /**
     * These defaults stay in effect until configure runs; describePipeline and buildConstraints
     * before that report AEC3, WEBRTC NS and AGC2.
     */
    private VodkaNetConfigs.AudioAecAlg effectiveAec = VodkaNetConfigs.AudioAecAlg.AEC3;
    /**
     * Written only by configureNs. buildConstraints derives googNoiseSuppression and
     * googRnnNoiseSuppression from it.
     */
    private VodkaNetConfigs.AudioNsAlg effectiveNs = VodkaNetConfigs.AudioNsAlg.WEBRTC;
    /**
     * Written only by configureAgc. It decides which of googAutoGainControl and
     * googAutoGainControl2 is true, and whether speexDspParams sets its AGC flag.
     */
    private VodkaNetConfigs.AudioAgcAlg effectiveAgc = VodkaNetConfigs.AudioAgcAlg.AGC2;
    /**
     * Serialized key=value string loaded by applyAec3. It stays empty for NONE, hardware and
     * SpeexDSP AEC, and buildConstraints sends it only while AEC3 or AEC3_NEW is effective.
     */
    private String aec3Params = "";
    /**
     * Support flags start as true and are only replaced by the native queries made during
     * configure.
     */
    private boolean aecmSupported = true;
    /**
     * Set only when AECM is requested and the native query says no; configureAec clears it at the
     * start of every call.
     */
    private boolean aecmFallback = false;
    private boolean rnnoiseSupported = true;
    /**
     * Cleared at the start of each configureNs call and set when either RNNoise mode has to fall
     * back to WebRTC NS.
     */
    private boolean rnnoiseFallback = false;
    private boolean speexDspSupported = true;
    /**
     * Set by configureAec, configureNs or configureAgc when SpeexDSP is requested for that stage
     * and unsupported. None of the configure steps clear it, so once set it stays set for this
     * object.
     */
    private boolean speexDspFallback = false;
    private boolean micTouchSupported = true;
    /**
     * Cleared at the start of each configureMicTouch call; describePipeline uses it to choose the
     * short status line.
     */
    private boolean micTouchFallback = false;
    /**
     * Recomputed on every configure call; describePipeline prints it inside the AEC3 entry.
     */
    private boolean delayEstimationEnabled = false;
    /**
     * True only when hardware AEC was requested and AcousticEchoCanceler reported itself
     * available.
     */
    private boolean hardwareAecActive = false;
    /**
     * True only when hardware NS was requested and NoiseSuppressor reported itself available.
     */
    private boolean hardwareNsActive = false;
    /**
     * Printed by describePipeline through the config's record-source formatter until
     * setRecordSource replaces it.
     */
    private int requestedRecordSource = 9;
    /**
     * Together with the reason below, this shows the unconfigured state in the report until
     * setRecordSource runs.
     */
    private int resolvedRecordSource = 0;
    private String recordSourceReason = "not configured";

    /**
     * No native or platform queries happen here. A null aecAlg is accepted and later resolves to
     * AEC3 through the final else in configureAec.
     */
    public AudioProcessingPipeline(VodkaNetConfigs config, VodkaNetConfigs.AudioAecAlg aecAlg) {
        this.config = config;
        this.requestedAec = aecAlg;
    }

    /**
     * Each pair helper yields a string value, since KeyValuePair holds strings; they differ only
     * in how the value is rendered.
     */
    private static MediaConstraints.KeyValuePair stringPair(String key, String value) {
        return new MediaConstraints.KeyValuePair(key, value);
    }

    /**
     * Rendered in decimal, so -5 becomes "-5" and 0 becomes "0".
     */
    private static MediaConstraints.KeyValuePair intPair(String key, int value) {
        return new MediaConstraints.KeyValuePair(key, Integer.toString(value));
    }

    /**
     * Gives "true" or "false", unlike the "1"/"0" flags that toFlag writes inside parameter
     * strings.
     */
    private static MediaConstraints.KeyValuePair boolPair(String key, boolean value) {
        return new MediaConstraints.KeyValuePair(key, Boolean.toString(value));
    }

    /**
     * Builds a positional parameter string with no key names, so the argument order is the
     * contract and reordering changes meaning. For example, joinParams(2, 0) gives "2#0" and no
     * arguments gives "". A null value is appended as "null", and a value that itself contains '#'
     * shifts every later position.
     */
    private static String joinParams(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // The separator test looks at the builder length, not at the position, so a leading
            // empty-string value adds no separator: joinParams("", 3) gives "3" instead of "#3",
            // which shifts every later field.
            if (sb.length() > 0) {
                sb.append('#');
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Booleans inside parameter strings are "1" or "0". Top-level constraint booleans from
     * boolPair are "true" or "false" instead.
     */
    private static String toFlag(boolean value) {
        return value ? "1" : "0";
    }

    /**
     * Two positional fields, echo mode then delay blocks; mode 3 with delay 0 gives "3#0".
     * buildConstraints sends this string even when AECM is not active.
     */
    private String aecmParams() {
        return joinParams(
                config.getAudioAecmEchoMode(),
                config.getAudioAecmDelayBlocks()
        );
    }

    /**
     * True only after configureAec picked AECM with native support, because an unsupported request
     * is rewritten to AEC3.
     */
    private boolean isAecmActive() {
        return effectiveAec == VodkaNetConfigs.AudioAecAlg.AECM;
    }

    /**
     * UnsatisfiedLinkError is caught together with runtime errors. A native library that is
     * missing or lacks this entry point is then reported as unsupported and leads to a software
     * fallback instead of crashing configure.
     */
    private boolean nativeAecmSupported() {
        try {
            return PeerConnectionFactory.isAecmSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag("WebRTCAlgs").warn(e, "Failed to query AECM native support");
            return false;
        }
    }

    /**
     * Follows the same catch-and-report-false pattern as the AECM query, so a missing entry point
     * disables the detector instead of failing configure.
     */
    private boolean nativeMicTouchSupported() {
        try {
            return PeerConnectionFactory.isMicTouchDetectorSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag("WebRTCAlgs").warn(e, "Failed to query Mic Touch Detector native support");
            return false;
        }
    }

    /**
     * Eight positional fields: duck gain, trigger ratio dB, hold ms, release ms, then the peak,
     * RMS, zero-crossing and high-frequency-ratio thresholds. The string is sent even when the
     * detector is off.
     */
    private String micTouchParams() {
        return joinParams(
                config.getAudioGoogMicTouchDetectorDuckGain(),
                config.getAudioGoogMicTouchDetectorTriggerRatioDb(),
                config.getAudioGoogMicTouchDetectorHoldMs(),
                config.getAudioGoogMicTouchDetectorReleaseMs(),
                config.getAudioGoogMicTouchDetectorPeakThreshold(),
                config.getAudioGoogMicTouchDetectorRmsThreshold(),
                config.getAudioGoogMicTouchDetectorZcrThreshold(),
                config.getAudioGoogMicTouchDetectorHfRatioThreshold()
        );
    }

    /**
     * Before configureMicTouch runs, micTouchSupported is still true, so this reflects the config
     * switch alone.
     */
    private boolean isMicTouchActive() {
        return config.isAudioGoogMicTouchDetector() && micTouchSupported;
    }

    /**
     * A false result here makes both RNNoise NS modes fall back to plain WebRTC NS in configureNs.
     */
    private boolean nativeRnnoiseSupported() {
        try {
            return PeerConnectionFactory.isRnnNoiseSuppressionSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag("WebRTCAlgs").warn(e, "Failed to query RNNoise native support");
            return false;
        }
    }

    /**
     * The VAD gate comes first as "1" or "0", followed by threshold, attenuation gain and grace
     * ms. For example, gate on with values 0.5, 0.1 and 200 gives "1#0.5#0.1#200".
     */
    private String rnnoiseParams() {
        return joinParams(
                toFlag(config.isAudioGoogRnnNoiseSuppressionVadGateEnabled()),
                config.getAudioGoogRnnNoiseSuppressionVadThreshold(),
                config.getAudioGoogRnnNoiseSuppressionAttenuationGain(),
                config.getAudioGoogRnnNoiseSuppressionGraceMs()
        );
    }

    /**
     * configureAec and configureNs each call this once per configure. The second answer overwrites
     * the first, and configureAgc then uses it.
     */
    private boolean nativeSpeexDspSupported() {
        try {
            return PeerConnectionFactory.isSpeexDspSupported();
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            Logger.tag("WebRTCAlgs").warn(e, "Failed to query SpeexDSP native support");
            return false;
        }
    }

    private String speexDspParams() {
        // The AEC flag is on when SpeexDSP is the effective AEC, or when config asks for SpeexDSP
        // AEC alongside any AEC except NONE. The NS and AGC flags can be on from config alone,
        // even while another NS or AGC algorithm is the effective one.
        boolean aecEnabled = isSpeexDspAec() || (effectiveAec != VodkaNetConfigs.AudioAecAlg.NONE && config.isAudioGoogSpeexDspAecEnabled());
        boolean nsEnabled = effectiveNs == VodkaNetConfigs.AudioNsAlg.SPEEXDSP || config.isAudioGoogSpeexDspNsEnabled();
        boolean agcEnabled = effectiveAgc == VodkaNetConfigs.AudioAgcAlg.SPEEXDSP || config.isAudioGoogSpeexDspAgcEnabled();
        // Layout: AEC, NS and AGC flags, then NS suppression dB, AGC level, AGC max gain dB and
        // echo filter ms. With SpeexDSP as the effective NS only and all three config switches
        // off, the string starts "0#1#0#".
        return joinParams(
                toFlag(aecEnabled),
                toFlag(nsEnabled),
                toFlag(agcEnabled),
                config.getAudioGoogSpeexDspNsSuppressDb(),
                config.getAudioGoogSpeexDspAgcLevel(),
                config.getAudioGoogSpeexDspAgcMaxGainDb(),
                config.getAudioGoogSpeexDspEchoFilterMs()
        );
    }

    /**
     * Used by speexDspParams; it is true only when configureAec found native SpeexDSP support.
     */
    private boolean isSpeexDspAec() {
        return effectiveAec == VodkaNetConfigs.AudioAecAlg.SPEEXDSP;
    }

    /**
     * Seven fields: the adaptive-digital and input-volume-controller flags first, then headroom,
     * max gain, initial gain, max gain change per second and max output noise level. Only the
     * googAutoGainControl2 boolean changes between AGC modes; this string is always sent.
     */
    private String agc2Params() {
        return joinParams(
                toFlag(config.isAudioGoogAutoGainControl2AdaptiveDigitalEnabled()),
                toFlag(config.isAudioGoogAutoGainControl2InputVolumeControllerEnabled()),
                config.getAudioGoogAutoGainControl2HeadroomDb(),
                config.getAudioGoogAutoGainControl2MaxGainDb(),
                config.getAudioGoogAutoGainControl2InitialGainDb(),
                config.getAudioGoogAutoGainControl2MaxGainChangeDbPerSec(),
                config.getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs()
        );
    }

    /**
     * Four fields: pre-gain factor, post-gain factor, analog mic gain emulation flag as "1"/"0",
     * then its initial level.
     */
    private String captureLevelParams() {
        return joinParams(
                config.getAudioGoogCaptureLevelAdjustmentPreGainFactor(),
                config.getAudioGoogCaptureLevelAdjustmentPostGainFactor(),
                toFlag(config.isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled()),
                config.getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel()
        );
    }

    /**
     * Three fields: attenuation gain, spike ratio and hold frames, in the same order
     * describePipeline prints them.
     */
    private String transientParams() {
        return joinParams(
                config.getAudioGoogTransientSuppressionAttenuationGain(),
                config.getAudioGoogTransientSuppressionSpikeRatio(),
                config.getAudioGoogTransientSuppressionHoldFrames()
        );
    }

    /**
     * Seven fields, from shift Hz to cutoff Hz, in the same order as the howling lines in
     * describePipeline.
     */
    private String howlingParams() {
        return joinParams(
                config.getAudioGoogHowlingShiftHz(),
                config.getAudioGoogHowlingThreshold(),
                config.getAudioGoogHowlingDampingGain(),
                config.getAudioGoogHowlingFramesTrigger(),
                config.getAudioGoogHowlingDampingFrames(),
                config.getAudioGoogHowlingMakeupGain(),
                config.getAudioGoogHowlingCutoffHz()
        );
    }

    /** 序列化为 "key=value#key=value" 形式 */
    private static String serializeParams(java.util.Map<String, String> params) {
        // Output follows the map's iteration order: a LinkedHashMap holding a=1 then b=2 gives
        // "a=1#b=2", and an empty map gives "". A null value is appended as "null".
        StringBuilder sb = new StringBuilder();
        for (java.util.Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('#');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }

    /** 解析 "key=value#key=value" 形式的参数串, 保持原顺序 */
    private static java.util.Map<String, String> parseParams(String s) {
        // Entries without '=' or with an empty key ("=x") are dropped. Keys and values are
        // trimmed, so "a = b" gives a -> "b". A repeated key keeps its first position but takes
        // the last value, because LinkedHashMap.put does not reorder existing keys. Null or empty
        // input gives an empty map.
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        // String.split drops trailing empty parts, and an empty middle part such as the one in
        // "a=1##b=2" has no '=', so it is skipped by the check below.
        for (String part : s.split("#")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                // Only the first '=' splits, so "k=a=b" gives key k with value "a=b".
                map.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        return map;
    }

    /**
     * A null setting means the value was left unset and prints as "default"; 2500 prints as
     * "2500".
     */
    private static String formatOptional(Integer value) {
        return value == null ? "default" : String.valueOf(value);
    }

    /**
     * Resets the hardware flag, parameter string and AECM fallback on each call, so a repeated
     * configure does not carry them over. Every branch calls setUseHardwareAcousticEchoCanceler
     * exactly once. Unsupported or unknown requests all end in WebRTC AEC3 with hardware AEC off.
     */
    private void configureAec(JavaAudioDeviceModule.Builder moduleBuilder) {
        hardwareAecActive = false;
        aec3Params = "";
        aecmFallback = false;
        // Native support is queried again on every configure call, so a repeated configure sees a
        // fresh answer rather than the initial true.
        aecmSupported = nativeAecmSupported();
        speexDspSupported = nativeSpeexDspSupported();

        // The platform availability is used only for the log line and the HARDWARE branch; every
        // other branch turns hardware AEC off regardless.
        boolean hasHardwareAEC = AcousticEchoCanceler.isAvailable();
        Logger.tag("WebRTCAlgs").info("Platform AcousticEchoCanceler available=%s, requestedAEC=%s",
                hasHardwareAEC, requestedAec);

        // Starts as the requested value and every branch below overwrites it where needed. A null
        // requestedAec matches no branch and ends in the final else as AEC3.
        this.effectiveAec = requestedAec;

        // NONE keeps effectiveAec as NONE and aec3Params empty, so both googEchoCancellation and
        // googEchoCancellationMobile are false later.
        if (requestedAec == VodkaNetConfigs.AudioAecAlg.NONE) {
            moduleBuilder.setUseHardwareAcousticEchoCanceler(false);
            Logger.tag("WebRTCAlgs").info("AEC mode: NONE (all hardware/software AEC disabled)");
        } else if (requestedAec == VodkaNetConfigs.AudioAecAlg.HARDWARE) {
            // If the platform canceller is missing, hardwareAecActive stays false from the reset
            // above and AEC3 takes over.
            if (hasHardwareAEC) {
                this.effectiveAec = VodkaNetConfigs.AudioAecAlg.HARDWARE;
                moduleBuilder.setUseHardwareAcousticEchoCanceler(true);
                hardwareAecActive = true;
                Logger.tag("WebRTCAlgs").info("AEC mode: Hardware AEC (forced)");
            } else {
                applyAec3(moduleBuilder, VodkaNetConfigs.AudioAecAlg.AEC3,
                        "AEC mode: Hardware forced but unavailable, fallback to WebRTC AEC3");
            }
        } else if (requestedAec == VodkaNetConfigs.AudioAecAlg.AEC3) {
            applyAec3(moduleBuilder, VodkaNetConfigs.AudioAecAlg.AEC3, "AEC mode: WebRTC AEC3 (forced)");
        } else if (requestedAec == VodkaNetConfigs.AudioAecAlg.AEC3_NEW) {
            applyAec3(moduleBuilder, VodkaNetConfigs.AudioAecAlg.AEC3_NEW,
                    "AEC mode: WebRTC AEC3_NEW (forced, low-end recommended params)");
        } else if (requestedAec == VodkaNetConfigs.AudioAecAlg.AECM) {
            if (aecmSupported) {
                // AECM also goes through applyAec3, so aec3Params is filled with the regular AEC3
                // map. buildConstraints still sends an empty googEchoCancellationParam for AECM,
                // because isAec3Active is false for it.
                applyAec3(moduleBuilder, VodkaNetConfigs.AudioAecAlg.AECM, "AEC mode: AECM (forced)");
            } else {
                // Set before applyAec3 because applyAec3 does not touch fallback flags;
                // describePipeline then prints the AECM-to-AEC3 status line under the AEC3 entry.
                aecmFallback = true;
                applyAec3(moduleBuilder, VodkaNetConfigs.AudioAecAlg.AEC3,
                        "AEC mode: AECM requested but not supported by current native build; fallback to WebRTC AEC3");
            }
        } else if (requestedAec == VodkaNetConfigs.AudioAecAlg.SPEEXDSP) {
            // This branch skips applyAec3, so aec3Params stays empty and isAec3Active is false;
            // echo cancellation is carried only by the AEC flag in googSpeexDspParams.
            if (speexDspSupported) {
                this.effectiveAec = VodkaNetConfigs.AudioAecAlg.SPEEXDSP;
                moduleBuilder.setUseHardwareAcousticEchoCanceler(false);
                Logger.tag("WebRTCAlgs").info("AEC mode: SpeexDSP AEC (forced)");
            } else {
                speexDspFallback = true;
                applyAec3(moduleBuilder, VodkaNetConfigs.AudioAecAlg.AEC3,
                        "AEC mode: SpeexDSP requested but not supported by current native build; fallback to WebRTC AEC3");
            }
        } else {
            // Reached for a null request as well as for enum constants that have no branch above.
            applyAec3(moduleBuilder, VodkaNetConfigs.AudioAecAlg.AEC3, "AEC mode: invalid config, fallback to WebRTC AEC3");
        }
    }

    /** 选用软件 AEC, 同时载入对应的 AEC3 参数串 (AEC3_NEW 用独立参数) */
    private void applyAec3(JavaAudioDeviceModule.Builder moduleBuilder,
                           VodkaNetConfigs.AudioAecAlg alg, String message) {
        // Only AEC3_NEW uses its own parameter map; AEC3 and AECM both load the regular AEC3 map.
        // The map is serialized in its own iteration order with no escaping, so a '#' or '='
        // inside a key or value would split it.
        this.effectiveAec = alg;
        java.util.Map<String, String> rawParams = alg == VodkaNetConfigs.AudioAecAlg.AEC3_NEW
                ? config.getAudioGoogAEC3NewParams()
                : config.getAudioGoogAEC3Params();
        // A null map from config would throw NullPointerException inside serializeParams when
        // entrySet is called.
        this.aec3Params = serializeParams(rawParams);
        // Software AEC always disables the platform canceller, so the two never run together.
        moduleBuilder.setUseHardwareAcousticEchoCanceler(false);
        Logger.tag("WebRTCAlgs").info("%s", message);
    }

    /**
     * A null algorithm from config throws NullPointerException at the switch. Enum constants not
     * listed fall to default and resolve to AGC2.
     */
    private void configureAgc() {
        switch (config.getAudioAgcAlg()) {
            case AGC2:
                effectiveAgc = VodkaNetConfigs.AudioAgcAlg.AGC2;
                Logger.tag("WebRTCAlgs").info("AGC mode: AGC2");
                break;
            case AGC1:
                effectiveAgc = VodkaNetConfigs.AudioAgcAlg.AGC1;
                Logger.tag("WebRTCAlgs").info("AGC mode: AGC v1");
                break;
            // Falling back to AGC2 here also sets speexDspFallback, which describePipeline reports
            // in the native capability notes.
            case SPEEXDSP:
                // Relies on speexDspSupported having just been refreshed by configureAec and
                // configureNs.
                if (speexDspSupported) {
                    effectiveAgc = VodkaNetConfigs.AudioAgcAlg.SPEEXDSP;
                    Logger.tag("WebRTCAlgs").info("AGC mode: SpeexDSP AGC");
                } else {
                    effectiveAgc = VodkaNetConfigs.AudioAgcAlg.AGC2;
                    speexDspFallback = true;
                    Logger.tag("WebRTCAlgs").info("AGC mode: SpeexDSP requested but not supported by current native build; fallback to AGC2");
                }
                break;
            case NONE:
                effectiveAgc = VodkaNetConfigs.AudioAgcAlg.NONE;
                Logger.tag("WebRTCAlgs").info("AGC mode: NONE (disabled)");
                break;
            default:
                effectiveAgc = VodkaNetConfigs.AudioAgcAlg.AGC2;
                Logger.tag("WebRTCAlgs").info("AGC mode: invalid config, fallback to AGC2");
                break;
        }
    }

    /**
     * The fallback flag is set only when the detector is requested and unsupported;
     * isMicTouchActive is then false.
     */
    private void configureMicTouch() {
        micTouchFallback = false;
        // Queried on every call, so isMicTouchActive reflects the newest native answer from this
        // point on.
        micTouchSupported = nativeMicTouchSupported();
        if (config.isAudioGoogMicTouchDetector() && !micTouchSupported) {
            micTouchFallback = true;
            Logger.tag("WebRTCAlgs").info("Mic Touch Detector requested but not supported by current native build; disabled");
        }
    }

    /**
     * Every branch sets the builder's hardware NS switch explicitly, so a previous setting never
     * survives. Hardware NS is used only when the platform NoiseSuppressor is available. Both
     * RNNoise variants fall back to plain WebRTC NS when native support is absent.
     */
    private void configureNs(JavaAudioDeviceModule.Builder moduleBuilder) {
        hardwareNsActive = false;
        rnnoiseFallback = false;
        rnnoiseSupported = nativeRnnoiseSupported();
        speexDspSupported = nativeSpeexDspSupported();
        // As in configureAgc, a null NS setting throws NullPointerException at this switch before
        // any builder switch is set.
        switch (config.getAudioNsAlg()) {
            case HARDWARE:
                // Only the platform NoiseSuppressor availability decides here; the RNNoise and
                // SpeexDSP support values queried above are not used in this branch.
                if (NoiseSuppressor.isAvailable()) {
                    effectiveNs = VodkaNetConfigs.AudioNsAlg.HARDWARE;
                    moduleBuilder.setUseHardwareNoiseSuppressor(true);
                    hardwareNsActive = true;
                    Logger.tag("WebRTCAlgs").info("NS mode: Hardware NS (forced)");
                } else {
                    effectiveNs = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    moduleBuilder.setUseHardwareNoiseSuppressor(false);
                    Logger.tag("WebRTCAlgs").info("NS mode: Hardware forced but unavailable, fallback to WebRTC NS");
                }
                break;
            case RNNOISE:
                // Hardware NS is switched off before the support check, so both the RNNoise path
                // and its fallback run in software.
                moduleBuilder.setUseHardwareNoiseSuppressor(false);
                if (rnnoiseSupported) {
                    effectiveNs = VodkaNetConfigs.AudioNsAlg.RNNOISE;
                    Logger.tag("WebRTCAlgs").info("NS mode: RNNoise");
                } else {
                    effectiveNs = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    rnnoiseFallback = true;
                    Logger.tag("WebRTCAlgs").info("NS mode: RNNoise requested but not supported by current native build; fallback to WebRTC NS");
                }
                break;
            case WEBRTC:
                effectiveNs = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                moduleBuilder.setUseHardwareNoiseSuppressor(false);
                Logger.tag("WebRTCAlgs").info("NS mode: WebRTC Wiener NS");
                break;
            case WEBRTC_RNNOISE:
                moduleBuilder.setUseHardwareNoiseSuppressor(false);
                if (rnnoiseSupported) {
                    effectiveNs = VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE;
                    Logger.tag("WebRTCAlgs").info("NS mode: WebRTC Wiener NS + RNNoise");
                } else {
                    effectiveNs = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    rnnoiseFallback = true;
                    Logger.tag("WebRTCAlgs").info("NS mode: WebRTC NS + RNNoise requested but RNNoise is not supported by current native build; fallback to WebRTC NS");
                }
                break;
            case SPEEXDSP:
                // The software path is chosen first here too; on fallback, effectiveNs becomes
                // WEBRTC and speexDspFallback is set for the report.
                moduleBuilder.setUseHardwareNoiseSuppressor(false);
                if (speexDspSupported) {
                    effectiveNs = VodkaNetConfigs.AudioNsAlg.SPEEXDSP;
                    Logger.tag("WebRTCAlgs").info("NS mode: SpeexDSP NS");
                } else {
                    effectiveNs = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                    speexDspFallback = true;
                    Logger.tag("WebRTCAlgs").info("NS mode: SpeexDSP requested but not supported by current native build; fallback to WebRTC NS");
                }
                break;
            case NONE:
                effectiveNs = VodkaNetConfigs.AudioNsAlg.NONE;
                moduleBuilder.setUseHardwareNoiseSuppressor(false);
                Logger.tag("WebRTCAlgs").info("NS mode: NONE (disabled)");
                break;
            default:
                effectiveNs = VodkaNetConfigs.AudioNsAlg.WEBRTC;
                moduleBuilder.setUseHardwareNoiseSuppressor(false);
                Logger.tag("WebRTCAlgs").info("NS mode: invalid config, fallback to WebRTC NS");
                break;
        }
    }

    /**
     * A null reason is stored as "". These values are only printed by describePipeline.
     */
    public void setRecordSource(int requestedSource, int resolvedSource, String reason) {
        this.requestedRecordSource = requestedSource;
        this.resolvedRecordSource = resolvedSource;
        this.recordSourceReason = reason == null ? "" : reason;
    }

    /**
     * Reflects only the state left by the last configure call. Before configure, the field
     * defaults (AEC3, WEBRTC, AGC2, empty aec3Params) are sent. Every key is always added, even
     * for disabled modules; the matching boolean key is what switches a module off.
     */
    public MediaConstraints buildConstraints(PcmDumpUploader pcmDumpUploader) {
        // Every key goes into mandatory; nothing is added to optional except what the PCM dump
        // uploader chooses to add.
        MediaConstraints mediaConstraints = new MediaConstraints();

        // True only for AEC3 and AEC3_NEW. Hardware, SpeexDSP, AECM and NONE all send false here.
        mediaConstraints.mandatory.add(boolPair("googEchoCancellation", isAec3Active()));
        // True only for AECM with native support. This keeps the mobile and full AEC flags from
        // both being true, since isAec3Active is false for AECM.
        mediaConstraints.mandatory.add(boolPair("googEchoCancellationMobile", isAecmActive()));
        // Sent in every mode; googEchoCancellationMobile is what enables or disables it.
        mediaConstraints.mandatory.add(stringPair("googEchoCancellationMobileParam", aecmParams()));
        // AECM also loads aec3Params through applyAec3, and this ternary is what keeps that string
        // from being sent.
        mediaConstraints.mandatory.add(stringPair("googEchoCancellationParam", isAec3Active() ? aec3Params : ""));
        // The extra delay is zeroed whenever AEC3 is not active, so a configured value has no
        // effect in other AEC modes.
        int appendDelayMs = isAec3Active() ? config.getAudioAec3AppendDelayMs() : 0;
        mediaConstraints.mandatory.add(intPair("googAec3AppendDelayMs", appendDelayMs));
        // Both debug event switches are hard-coded off and do not depend on config.
        mediaConstraints.mandatory.add(boolPair("googEchoCancellationNearendDebugEvent", false));
        mediaConstraints.mandatory.add(boolPair("googHowlingSuppression", config.isAudioGoogHowlingSuppression()));
        mediaConstraints.mandatory.add(stringPair("googHowlingSuppressionParams", howlingParams()));

        // WEBRTC_RNNOISE sets both this flag and googRnnNoiseSuppression. HARDWARE, SPEEXDSP and
        // NONE leave both false; SpeexDSP NS is signalled only through the flag in
        // googSpeexDspParams.
        mediaConstraints.mandatory.add(boolPair("googNoiseSuppression",
                effectiveNs == VodkaNetConfigs.AudioNsAlg.WEBRTC
                        || effectiveNs == VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE));
        // The level is sent even when another NS algorithm is effective; only googNoiseSuppression
        // switches plain WebRTC NS.
        mediaConstraints.mandatory.add(intPair("googNoiseSuppressionLevel", config.getAudioGoogNoiseSuppressionLevel().getValue()));
        mediaConstraints.mandatory.add(boolPair("googRnnNoiseSuppression",
                effectiveNs == VodkaNetConfigs.AudioNsAlg.RNNOISE
                        || effectiveNs == VodkaNetConfigs.AudioNsAlg.WEBRTC_RNNOISE));
        mediaConstraints.mandatory.add(stringPair("googRnnNoiseSuppressionParams", rnnoiseParams()));

        mediaConstraints.mandatory.add(boolPair("googTransientSuppression", config.isAudioGoogTransientSuppression()));
        mediaConstraints.mandatory.add(stringPair("googTransientSuppressionParams", transientParams()));
        // After configure this needs both the config switch and native support; an unsupported
        // detector is sent as false with its parameters still attached.
        mediaConstraints.mandatory.add(boolPair("googMicTouchDetector", isMicTouchActive()));
        mediaConstraints.mandatory.add(stringPair("googMicTouchDetectorParams", micTouchParams()));

        mediaConstraints.mandatory.add(boolPair("googHighpassFilter", config.isAudioGoogHighpassFilter()));
        mediaConstraints.mandatory.add(boolPair("googRenderLowPassFilter", config.isAudioGoogRenderLowPassFilter()));
        // AGC1 and AGC2 are never both true. SPEEXDSP and NONE leave both false, and SpeexDSP AGC
        // is carried by its flag in googSpeexDspParams.
        mediaConstraints.mandatory.add(boolPair("googAutoGainControl", effectiveAgc == VodkaNetConfigs.AudioAgcAlg.AGC1));
        mediaConstraints.mandatory.add(boolPair("googAutoGainControlVadDebugEvent", false));
        mediaConstraints.mandatory.add(boolPair("googAutoGainControl2", effectiveAgc == VodkaNetConfigs.AudioAgcAlg.AGC2));
        mediaConstraints.mandatory.add(boolPair("googAutoGainControl2VadDebugEvent", false));
        mediaConstraints.mandatory.add(stringPair("googAutoGainControl2Params", agc2Params()));
        mediaConstraints.mandatory.add(boolPair("googCaptureLevelAdjustment", config.isAudioGoogCaptureLevelAdjustment()));
        mediaConstraints.mandatory.add(stringPair("googCaptureLevelAdjustmentParams", captureLevelParams()));
        mediaConstraints.mandatory.add(stringPair("googSpeexDspParams", speexDspParams()));
        // The raw integer from config, the same value describePipeline shows divided by 100, so
        // 100 means a gain of 1.0.
        mediaConstraints.mandatory.add(intPair("googFixedGain", config.getAudioFixedGain()));

        // PCM dump constraints are optional and are appended after all processing keys.
        if (pcmDumpUploader != null) {
            // The uploader adds its own keys to the same constraints object, so it must not rely
            // on a key set that excludes the ones added above.
            pcmDumpUploader.addPcmDumpConstraints(mediaConstraints);
        }

        return mediaConstraints;
    }

    /**
     * Order matters here. configureAec resolves effectiveAec and aec3Params, which the
     * delay-estimation step below reads. configureAgc reads speexDspSupported, which only
     * configureAec and configureNs refresh from native. Moving configureAgc earlier would make it
     * use the initial true or a stale value from a previous call.
     */
    public void configure(JavaAudioDeviceModule.Builder moduleBuilder) {
        configureAec(moduleBuilder);
        configureNs(moduleBuilder);
        configureAgc();
        configureMicTouch();
        // Reset first so that a non-AEC3 mode on a repeated configure cannot keep an earlier true.
        delayEstimationEnabled = false;
        if (isAec3Active()) {
            // If aec3Params is empty, the flag is read from the default AEC3 string instead. Only
            // the exact value "true" after trimming enables it.
            // "delay.use_external_delay_estimator=true" enables it, while "True" or "1" leaves it
            // disabled.
            String aec3ParamsStr = aec3Params != null && !aec3Params.isEmpty()
                    ? aec3Params
                    : com.ixtefen.android.vodka.model.VodkaAEC3Config.WEBRTC_DEFAULT_AUDIO_AEC3_PARAM;
            java.util.Map<String, String> parsed = parseParams(aec3ParamsStr);
            // The lookup returns null when the key is absent, and "true".equals(null) is false, so
            // a missing key leaves delay estimation off.
            delayEstimationEnabled = "true".equals(parsed.get("delay.use_external_delay_estimator"));
        }
        // Set on every configure call, so non-AEC3 modes explicitly turn Java delay estimation off
        // rather than keeping an earlier value.
        moduleBuilder.setDelayEstimationEnabled(delayEstimationEnabled);
        Logger.tag("WebRTCAlgs").info("Java delay estimation %s (aec=%s)",
                delayEstimationEnabled ? "ENABLED" : "DISABLED", effectiveAec);
        Logger.tag("WebRTCAlgs").info("Resolved: configuredAEC=%s, effectiveAEC=%s, NS=%s, AGC=%s, micTouch=%s",
                requestedAec, effectiveAec, effectiveNs, effectiveAgc, isMicTouchActive());
    }

    /**
     * Returns the requested algorithm, not the resolved one; the effective value is only exposed
     * through logs and describePipeline.
     */
    public VodkaNetConfigs.AudioAecAlg getAecAlg() {
        return requestedAec;
    }

    /**
     * False before configure and reset by every configureAec call, so it reflects only the latest
     * configure.
     */
    public boolean isHardwareAecActive() {
        return hardwareAecActive;
    }

    /**
     * Like the AEC flag, it is reset by each configureNs call and set only on the hardware branch
     * with NoiseSuppressor available.
     */
    public boolean isHardwareNsActive() {
        return hardwareNsActive;
    }

    /**
     * Unlike getAecAlg, this returns the resolved value, so a SpeexDSP request without native
     * support reads back as AGC2.
     */
    public VodkaNetConfigs.AudioAgcAlg getAgcAlg() {
        return effectiveAgc;
    }

    /**
     * AECM, SpeexDSP, hardware and NONE all return false.
     */
    public boolean isAec3Active() {
        return effectiveAec == VodkaNetConfigs.AudioAecAlg.AEC3
                || effectiveAec == VodkaNetConfigs.AudioAecAlg.AEC3_NEW;
    }

    /**
     * 生成采集侧完整处理链的可读描述.
     * 反映 config 配置与互斥选择后的生效结果.
     */
    public String describePipeline() {
        // Entries are numbered by idx, which is incremented before each module is printed, so the
        // capture path is numbered 1, 2, 3 and so on in the order shown. The render path keeps its
        // own counter with an R prefix.
        StringBuilder sb = new StringBuilder();
        sb.append("========== Audio Processing Pipeline ==========\n");
        sb.append("  Enabled modules (capture path order):\n\n");

        int idx = 0;

        // Integer division gives 10 ms frames, so 25 ms is reported as about 2 frames. The section
        // is shown only for positive values.
        int initialMuteMs = config.getAudioInitialCaptureMuteMs();
        // For example, 25 ms prints "(~2 frames @ 10ms/frame)", while 0 or a negative value omits
        // the entry and leaves the numbering unchanged.
        if (initialMuteMs > 0) {
            idx++;
            int frames = initialMuteMs / 10;
            sb.append("  [").append(idx).append("] Initial Capture Mute 开麦前置静音\n");
            sb.append("      Position: at WebRtcAudioRecord capture loop, before APM / native pipeline\n");
            sb.append("      Purpose: mask VOICE_COMMUNICATION 开麦炸音 (HAL AGC/AEC/NS not yet converged)\n");
            sb.append("      AUDIO_INITIAL_CAPTURE_MUTE_MS=").append(initialMuteMs).append("ms")
                    .append("  (~").append(frames).append(" frames @ 10ms/frame)\n\n");
        }

        if (config.isAudioGoogHighpassFilter()) {
            idx++;
            sb.append("  [").append(idx).append("] HPF (High-Pass Filter) 高通滤波\n\n");
        }

        // Constants not listed here print no AEC entry.
        switch (effectiveAec) {
            // AEC3 and AEC3_NEW share one block and differ only in the title line. The AECM status
            // line appears here only when AEC3 came from an unsupported AECM request.
            case AEC3:
            case AEC3_NEW:
                idx++;
                if (effectiveAec == VodkaNetConfigs.AudioAecAlg.AEC3_NEW) {
                    sb.append("  [").append(idx).append("] AEC3-NEW (Echo Cancellation, low-end recommended) 回声消除\n");
                } else {
                    sb.append("  [").append(idx).append("] AEC3 (Echo Cancellation) 回声消除\n");
                }
                sb.append("      Mobile mode: false\n");
                sb.append("      delayEstimationEnabled: ").append(delayEstimationEnabled).append("\n");
                if (aecmFallback) {
                    sb.append("      Status: requested=AECM, native_supported=OFF, effective_fallback=AEC3\n");
                }
                // Prints nothing when aec3Params is empty, which never happens after applyAec3
                // unless config returned an empty map.
                appendParamOverrides(sb);
                // Prints the configured append delay even though buildConstraints sends it only
                // while AEC3 is active, which is always the case inside this block.
                sb.append("      streamDelayMs: ADM dynamic + ").append(config.getAudioAec3AppendDelayMs()).append("ms\n");
                sb.append("      googEchoCancellationNearendDebugEvent: false\n");
                sb.append("\n");
                break;
            // Reached only when AECM was supported natively, so the status line can print
            // native_supported=ON without checking.
            case AECM: {
                idx++;
                sb.append("  [").append(idx).append("] AECM (Echo Cancellation Mobile) 回声消除\n");
                sb.append("      AECM enabled: true\n");
                sb.append("      Status: requested=ON, native_supported=ON\n");
                sb.append("      Pipeline: AECM → NS (echo cancellation first, then noise suppression)\n");
                // The echo mode indexes this table, and an out-of-range mode prints its raw
                // number. A delay of zero or less is labelled auto.
                String[] modeNames = {"Mild", "Medium", "Moderate", "Aggressive", "VeryAggressive"};
                int mode = config.getAudioAecmEchoMode();
                // For example, mode 2 prints "2 (Moderate)", and mode 7 prints "7 (7)".
                String modeName = (mode >= 0 && mode < modeNames.length)
                        ? modeNames[mode] : String.valueOf(mode);
                int aecmDelay = config.getAudioAecmDelayBlocks();
                sb.append("        echoMode=").append(mode).append(" (").append(modeName).append(")")
                        .append("  delayBlocks=").append(aecmDelay)
                        .append(aecmDelay <= 0 ? " (auto)" : " (fixed)").append("\n");
                sb.append("      googEchoCancellationNearendDebugEvent: false\n");
                sb.append("\n");
                break;
            }
            // effectiveAec is SPEEXDSP only when support was found, so the echo filter line is the
            // one normally shown here.
            case SPEEXDSP:
                idx++;
                sb.append("  [").append(idx).append("] SpeexDSP AEC 回声消除\n");
                if (speexDspFallback) {
                    sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=AEC3\n");
                } else {
                    sb.append("      echo_filter_ms=").append(config.getAudioGoogSpeexDspEchoFilterMs()).append("\n");
                }
                sb.append("\n");
                break;
            case HARDWARE:
                idx++;
                sb.append("  [").append(idx).append("] Hardware AEC 硬件回声消除\n");
                sb.append("\n");
                break;
            // The NONE entry still counts toward the numbering even though no AEC runs.
            case NONE:
                idx++;
                sb.append("  [").append(idx).append("] AEC NONE 模式\n");
                sb.append("      Status: all hardware/software AEC disabled\n");
                sb.append("      googEchoCancellationNearendDebugEvent: false\n");
                sb.append("\n");
                break;
        }

        if (config.isAudioGoogHowlingSuppression()) {
            idx++;
            sb.append("  [").append(idx).append("] Howling Suppression 啸叫抑制\n");
            sb.append("        shift_hz=").append(config.getAudioGoogHowlingShiftHz())
                    .append("  threshold=").append(config.getAudioGoogHowlingThreshold())
                    .append("  damping_gain=").append(config.getAudioGoogHowlingDampingGain())
                    .append("  frames_trigger=").append(config.getAudioGoogHowlingFramesTrigger()).append("\n");
            sb.append("        damping_frames=").append(config.getAudioGoogHowlingDampingFrames())
                    .append("  makeup_gain=").append(config.getAudioGoogHowlingMakeupGain())
                    .append("  cutoff_hz=").append(config.getAudioGoogHowlingCutoffHz()).append("\n");
            sb.append("\n");
        }

        // NS levels index the name table, and out-of-range levels print the number. NONE and
        // unlisted values print no NS entry.
        switch (effectiveNs) {
            case HARDWARE:
                idx++;
                sb.append("  [").append(idx).append("] Hardware NS 硬件降噪\n");
                sb.append("\n");
                break;
            case WEBRTC:
                idx++;
                sb.append("  [").append(idx).append("] NS (Wiener Noise Suppression) 传统降噪\n");
                // For example, level 2 prints "2 (High(18dB))", and a level of 9 prints "9 (9)".
                int nsLevel = config.getAudioGoogNoiseSuppressionLevel().getValue();
                String[] nsLevelNames = {"Low(6dB)", "Moderate(12dB)", "High(18dB)", "VeryHigh(21dB)"};
                String nsLevelName = (nsLevel >= 0 && nsLevel < nsLevelNames.length)
                        ? nsLevelNames[nsLevel] : String.valueOf(nsLevel);
                sb.append("      Level: ").append(nsLevel).append(" (").append(nsLevelName).append(")\n");
                sb.append("\n");
                // The note sits under the WEBRTC entry because an unsupported RNNoise request
                // leaves effectiveNs as WEBRTC.
                if (rnnoiseFallback) {
                    sb.append("      Note: RNNoise requested by config, but not compiled in native lib. Fallback to WebRTC NS.\n");
                    sb.append("\n");
                }
                break;
            case RNNOISE:
                idx++;
                sb.append("  [").append(idx).append("] RNNoise 神经网络降噪\n");
                if (rnnoiseFallback) {
                    sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=WEBRTC\n");
                } else {
                    sb.append("      Status: requested=ON, native_supported=ON\n");
                    appendRnnoiseDetails(sb);
                }
                sb.append("\n");
                break;
            // Two numbered entries are printed here, so idx rises by two and the RNNoise entry
            // follows the WebRTC NS entry.
            case WEBRTC_RNNOISE: {
                idx++;
                sb.append("  [").append(idx).append("] NS (Wiener Noise Suppression) 传统降噪\n");
                int nsLvl = config.getAudioGoogNoiseSuppressionLevel().getValue();
                String[] nsLvlNames = {"Low(6dB)", "Moderate(12dB)", "High(18dB)", "VeryHigh(21dB)"};
                String nsLvlName = (nsLvl >= 0 && nsLvl < nsLvlNames.length)
                        ? nsLvlNames[nsLvl] : String.valueOf(nsLvl);
                sb.append("      Level: ").append(nsLvl).append(" (").append(nsLvlName).append(")\n");
                sb.append("\n");
                idx++;
                sb.append("  [").append(idx).append("] RNNoise 神经网络降噪\n");
                sb.append("      Status: requested=ON, native_supported=ON\n");
                sb.append("      Pipeline: WebRTC NS output -> RNNoise\n");
                appendRnnoiseDetails(sb);
                sb.append("\n");
                break;
            }
            // With native support present, only the suppression dB value is printed; the fallback
            // status line depends on the shared SpeexDSP flag.
            case SPEEXDSP:
                idx++;
                sb.append("  [").append(idx).append("] SpeexDSP NS 降噪\n");
                if (speexDspFallback) {
                    sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=WEBRTC\n");
                } else {
                    sb.append("      ns_suppress_db=").append(config.getAudioGoogSpeexDspNsSuppressDb()).append("\n");
                }
                sb.append("\n");
                break;
            default:
                break;
        }

        if (config.isAudioGoogTransientSuppression()) {
            idx++;
            sb.append("  [").append(idx).append("] Transient Suppression 瞬态抑制\n");
            sb.append("        attenuation_gain=").append(config.getAudioGoogTransientSuppressionAttenuationGain())
                    .append("  spike_ratio=").append(config.getAudioGoogTransientSuppressionSpikeRatio())
                    .append("  hold_frames=").append(config.getAudioGoogTransientSuppressionHoldFrames()).append("\n");
            sb.append("\n");
        }

        // NONE and any unlisted constant add no AGC entry and do not advance idx.
        switch (effectiveAgc) {
            case AGC1:
                idx++;
                sb.append("  [").append(idx).append("] AGC v1 自动增益控制\n");
                sb.append("      googAutoGainControlVadDebugEvent: false\n\n");
                break;
            case AGC2:
                idx++;
                sb.append("  [").append(idx).append("] AGC2 自动增益控制 v2\n");
                sb.append("        adaptive_digital=").append(config.isAudioGoogAutoGainControl2AdaptiveDigitalEnabled() ? "ON" : "OFF")
                        .append("  input_volume_ctrl=").append(config.isAudioGoogAutoGainControl2InputVolumeControllerEnabled() ? "ON" : "OFF").append("\n");
                sb.append("        headroom_db=").append(config.getAudioGoogAutoGainControl2HeadroomDb())
                        .append("  max_gain_db=").append(config.getAudioGoogAutoGainControl2MaxGainDb())
                        .append("  initial_gain_db=").append(config.getAudioGoogAutoGainControl2InitialGainDb()).append("\n");
                sb.append("        max_gain_change_db_per_sec=").append(config.getAudioGoogAutoGainControl2MaxGainChangeDbPerSec())
                        .append("  max_output_noise_dbfs=").append(config.getAudioGoogAutoGainControl2MaxOutputNoiseLevelDbfs()).append("\n");
                sb.append("      googAutoGainControl2VadDebugEvent: false\n");
                sb.append("\n");
                break;
            case SPEEXDSP:
                idx++;
                sb.append("  [").append(idx).append("] SpeexDSP AGC 自动增益控制\n");
                // Because speexDspFallback is shared by the AEC, NS and AGC stages, a fallback in
                // any one of them selects this status line.
                if (speexDspFallback) {
                    sb.append("      Status: requested=ON, native_supported=OFF, effective_fallback=AGC2\n");
                } else {
                    sb.append("      agc_level=").append(config.getAudioGoogSpeexDspAgcLevel())
                            .append("  agc_max_gain_db=").append(config.getAudioGoogSpeexDspAgcMaxGainDb()).append("\n");
                }
                sb.append("\n");
                break;
            case NONE:
            default:
                break;
        }

        // These values are printed only when the module is on, although buildConstraints sends its
        // parameter string in every case.
        if (config.isAudioGoogCaptureLevelAdjustment()) {
            idx++;
            sb.append("  [").append(idx).append("] Capture Level Adjustment 采集电平调整\n");
            sb.append("        pre_gain_factor=").append(config.getAudioGoogCaptureLevelAdjustmentPreGainFactor())
                    .append("  post_gain_factor=").append(config.getAudioGoogCaptureLevelAdjustmentPostGainFactor())
                    .append("  amge_enabled=").append(config.isAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationEnabled() ? "ON" : "OFF").append("\n");
            sb.append("        amge_initial_level=").append(config.getAudioGoogCaptureLevelAdjustmentAnalogMicGainEmulationInitialLevel()).append("\n");
            sb.append("\n");
        }

        // Shown whenever config requests the detector, even if native support is missing and it is
        // disabled.
        if (config.isAudioGoogMicTouchDetector()) {
            idx++;
            sb.append("  [").append(idx).append("] Mic Touch Detector 摸麦保护\n");
            if (micTouchFallback) {
                sb.append("      Status: requested=ON, native_supported=OFF, effective=OFF\n");
            } else {
                sb.append("      Status: requested=ON, native_supported=").append(micTouchSupported ? "ON" : "OFF")
                        .append(", effective=").append(isMicTouchActive() ? "ON" : "OFF").append("\n");
            }
            sb.append("        duck_gain=").append(config.getAudioGoogMicTouchDetectorDuckGain())
                    .append("  trigger_ratio_db=").append(config.getAudioGoogMicTouchDetectorTriggerRatioDb())
                    .append("  hold_ms=").append(config.getAudioGoogMicTouchDetectorHoldMs())
                    .append("  release_ms=").append(config.getAudioGoogMicTouchDetectorReleaseMs()).append("\n");
            sb.append("        peak_threshold=").append(config.getAudioGoogMicTouchDetectorPeakThreshold())
                    .append("  rms_threshold=").append(config.getAudioGoogMicTouchDetectorRmsThreshold())
                    .append("  zcr_threshold=").append(config.getAudioGoogMicTouchDetectorZcrThreshold())
                    .append("  hf_ratio_threshold=").append(config.getAudioGoogMicTouchDetectorHfRatioThreshold()).append("\n");
            sb.append("\n");
        }

        // Always printed. Gain is in hundredths: 150 prints 1.5x and only exactly 100 is labelled
        // no-op.
        int fixedGain = config.getAudioFixedGain();
        // The pre-increment numbers this entry directly in the append call, so it always follows
        // the last optional module.
        sb.append("  [").append(++idx).append("] Audio Fixed Gain 编码前固定增益\n");
        sb.append("      Position: after all capture processing modules, before Java VAD and Opus encoder\n");
        sb.append("      AUDIO_FIXED_GAIN=").append(fixedGain)
                .append("  actual_gain=").append(fixedGain / 100.0f).append("x")
                .append(fixedGain == 100 ? " (no-op)\n\n" : " (enabled)\n\n");

        // Printed only when config enables the dump; it describes a fixed dump node name and the
        // configured buffer duration.
        if (config.isAudioPcmDumpEnable()) {
            sb.append("  [").append(++idx).append("] PCM Dump / Processed Capture 处理后PCM\n");
            sb.append("      Position: after audio fixed gain, before Java VAD, BGM/ref tone and Opus encoder\n");
            sb.append("      Dump node: apm_13_send_fixed_gain.pcm\n");
            sb.append("      AUDIO_RECORDING_DURATION=").append(config.getAudioBufferDuration()).append(" ms\n\n");
        }

        // VAD is always printed as the last capture-path entry, with out-of-range modes shown as
        // their number.
        int vadModeInt = config.getAudioVadMode().getValue();
        String[] vadModeNames = {"Normal", "LowBitrate", "Aggressive", "VeryAggressive"};
        // For example, mode 1 prints "1 (LowBitrate)", while mode 6 prints "6 (6)".
        String vadModeName = (vadModeInt >= 0 && vadModeInt < vadModeNames.length)
                ? vadModeNames[vadModeInt] : String.valueOf(vadModeInt);
        idx++;
        sb.append("  [").append(idx).append("] VAD (Voice Activity Detection) 语音活动检测\n");
        sb.append("      Position: Java speaker detector on processed capture after audio fixed gain\n");
        sb.append("      Mode: ").append(vadModeInt).append(" (").append(vadModeName).append(")\n");
        sb.append("      vad_frame_ms=").append(config.getAudioVadFrameMs()).append(" (server config)\n");
        sb.append("      speech_threshold=").append(config.getAudioVadSpeechThreshold()).append(" frames")
                .append("  silence_threshold=").append(config.getAudioVadSilenceThreshold()).append(" frames\n");
        sb.append("      speaking_status_hangover_ms=").append(config.getAudioSpeakingStatusHangoverMs()).append(" ms\n");
        sb.append("        mode说明: 0=Normal,1=LowBitrate,2=Aggressive,3=VeryAggressive 越高越严格(漏检率↑,误检率↓)\n");
        sb.append("        threshold说明: 连续N帧(10ms/帧)达标才触发状态切换，停止说话状态延迟hangover后上报\n\n");

        if (idx == 0) {
            sb.append("  (No audio processing modules enabled)\n\n");
        }

        sb.append("  Enabled modules (render path):\n\n");
        int ridx = 0;
        // Only one render-path module exists, so the else branch prints the empty notice instead
        // of a numbered list.
        if (config.isAudioGoogRenderLowPassFilter()) {
            ridx++;
            sb.append("  [R").append(ridx).append("] Render LPF (Low-Pass Filter) 远端参考信号低通滤波\n");
            sb.append("      Cutoff: 4 kHz, 4th-order Butterworth (-24 dB/oct)\n");
            sb.append("      作用于 AEC3 影子参考信号，不影响玩家听到的播放音频\n\n");
        } else {
            sb.append("  (No render path modules enabled)\n\n");
        }

        sb.append("  ---------- Resolved Modes (互斥后) ----------\n");
        // name() is safe from null here because effectiveAec starts as AEC3 and a null request
        // resolves to AEC3 in configureAec.
        sb.append("  AEC: ").append(effectiveAec.name());
        sb.append("  |  NS: ").append(effectiveNs.name());
        sb.append("  |  AGC: ").append(effectiveAgc.name());
        sb.append("\n\n");

        // Before configure runs, all three print true because the support fields start as true.
        sb.append("  Native capability: AECM_SUPPORTED=").append(aecmSupported)
                .append("  RNNOISE_SUPPORTED=").append(rnnoiseSupported)
                .append("  SPEEXDSP_SUPPORTED=").append(speexDspSupported).append("\n");
        // Notes follow the fallback flags. The SpeexDSP note can come from any of the three stages
        // that set its shared flag.
        if (aecmFallback) {
            sb.append("  Note: AECM was requested by config but not compiled into native lib.\n");
        }
        if (rnnoiseFallback) {
            sb.append("  Note: RNNoise was requested by config but not compiled into native lib.\n");
        }
        if (speexDspFallback) {
            sb.append("  Note: SpeexDSP was requested by config but not compiled into native lib.\n");
        }
        sb.append("\n");

        sb.append("  ---------- Opus / Audio Format ----------\n");
        // From here on the report only echoes config values for codec, jitter buffer, ICE and
        // device settings; nothing below depends on the resolved algorithms.
        sb.append("  AUDIO_OPUS_SAMPLE_RATE=").append(config.getAudioOpusSampleRate()).append(" Hz\n");
        sb.append("  AUDIO_OPUS_COMPLEXITY=").append(config.getAudioOpusComplexity()).append("\n");
        sb.append("  audioBitRate=").append(config.getAudioBitRate()).append(" bps")
                .append("  ").append("audioChannelCount=").append(config.getAudioChannelCount())
                .append("  ").append("audioFrameSizeMs=").append(config.getAudioFrameSizeMs()).append(" ms")
                .append("  ")
                .append("  audioPayloadType=").append(config.getAudioPayloadType()).append("\n");
        sb.append("\n");
        sb.append("  ---------- Opus FMTP ----------\n");
        sb.append("  ptime=").append(config.getAudioPtime())
                .append("  maxplaybackrate=").append(config.getAudioOpusMaxPlaybackRate())
                .append("  maxaveragebitrate=").append(config.getAudioOpusMaxAverageBitRate())
                .append("  complexity=").append(config.getAudioOpusComplexity()).append("\n");
        sb.append("  useinbandfec=").append(config.getAudioOpusUseInbandFec())
                .append("  usedtx=").append(config.getAudioOpusUseDtx())
                .append("  sprop-stereo=").append(config.getAudioOpusSpropStereo())
                .append("  stereo=").append(config.getAudioOpusStereo()).append("\n");
        sb.append("\n  ---------- NetEq Jitter Buffer ----------\n");
        sb.append("  postponeDecodeLevel=").append(config.getAudioJitterBufferPostponeDecodeLevel())
                .append("  fastAccelerate=").append(config.isAudioJitterBufferFastAccelerate() ? 1 : 0)
                .append("  maxPackets=").append(config.getAudioJitterBufferMaxPackets()).append("\n");
        sb.append("  minDelayMs=").append(config.getAudioJitterBufferMinDelayMs())
                .append("  maxDelayMs=").append(config.getAudioJitterBufferMaxDelayMs()).append("\n");
        sb.append("\n  ---------- ICE Connectivity Check ----------\n");
        // Optional ICE timings go through formatOptional, so an unset value prints "default"
        // instead of "null".
        sb.append("  receivingTimeoutMs=").append(config.getAudioIceConnectionReceivingTimeoutMs())
                .append("  unwritableTimeoutMs=").append(formatOptional(config.getAudioIceUnwritableTimeoutMs()))
                .append("  unwritableMinChecks=").append(formatOptional(config.getAudioIceUnwritableMinChecks()))
                .append("\n");
        sb.append("  checkMinIntervalMs=").append(formatOptional(config.getAudioIceCheckMinIntervalMs()))
                .append("  stunKeepaliveIntervalMs=").append(formatOptional(config.getAudioIceStunCandidateKeepaliveIntervalMs()))
                .append("  stableWritablePingIntervalMs=").append(formatOptional(config.getAudioIceStableWritableConnectionPingIntervalMs()))
                .append("\n");
        sb.append("  candidateNetworkPolicy=").append(config.getAudioIceCandidateNetworkPolicyName())
                .append("(").append(config.getAudioIceCandidateNetworkPolicy()).append(")")
                .append("  continualGatheringPolicy=").append(config.getAudioIceContinualGatheringPolicyName())
                .append("(").append(config.getAudioIceContinualGatheringPolicy()).append(")")
                .append("\n");
        sb.append("\n  ---------- SDK ICE Recovery ----------\n");
        sb.append("  disconnectedGraceMs=").append(config.getAudioIceDisconnectedGracePeriodMs())
                .append("  restartRecoveryTimeoutMs=").append(config.getAudioIceRestartRecoveryTimeoutMs())
                .append("  restartFailureRetryDelayMs=").append(config.getAudioIceRestartFailureRetryDelayMs())
                .append("  maxRestartAttempts=").append(config.getAudioIceMaxRestartAttempts())
                .append("\n");

        sb.append("\n  ---------- Audio Device ----------\n");
        int oslesMode = config.getAudioOpenSLESMode();
        // The mode indexes this table, and values outside 0..2 print Unknown(n). The performance
        // mode line appears only for modes above 0.
        String[] modeNames = {"Java (AudioRecord+AudioTrack)", "Java Input + OpenSLES Output", "Full OpenSLES"};
        // For example, mode 1 prints "Java Input + OpenSLES Output", and mode 5 prints
        // "Unknown(5)".
        String modeName = (oslesMode >= 0 && oslesMode < modeNames.length)
                ? modeNames[oslesMode] : "Unknown(" + oslesMode + ")";
        sb.append("  AUDIO_OPENSLES_MODE=").append(oslesMode).append(" (").append(modeName).append(")\n");
        sb.append("  AUDIO_DEVICE_PERIODIC_STATS_ENABLE=").append(config.isAudioDevicePeriodicStatsEnable())
                .append(" (field trial: WebRTC-AudioDevicePeriodicStats)\n");
        sb.append("  AUDIO_TRACK_ATTRIBUTE_CACHE_ENABLE=").append(config.isAudioTrackAttributeCacheEnable())
                .append(" (Java AudioTrack usage switch cache)\n");
        // Mode 0 uses Java on both sides, so the OpenSL ES performance line is left out.
        if (oslesMode > 0) {
            sb.append("  AUDIO_OPENSLES_PERFORMANCE_MODE=").append(VodkaNetConfigs.formatAudioOpenSLESPerformanceMode(
                    config.getAudioOpenSLESPerformanceMode())).append("\n");
        }
        // Both sources go through the config's formatter, so the report shows the same text
        // whichever class set them.
        sb.append("  AUDIO_RECORD_SOURCE=").append(VodkaNetConfigs.formatAudioRecordSource(requestedRecordSource)).append("\n");
        sb.append("  Resolved AudioRecord source=").append(VodkaNetConfigs.formatAudioRecordSource(resolvedRecordSource)).append("\n");
        sb.append("  AudioRecord source reason=").append(recordSourceReason).append("\n");

        sb.append("================================================\n");
        return sb.toString();
    }

    /**
     * Lists only keys whose value differs from the default string, or from defaultParamValue when
     * that string lacks the key. The comparison is textual, so "1" against a default of "1.0"
     * counts as an override. A key with no known default is always listed, with "?" as its
     * default. The header is written once, and only if at least one override exists.
     */
    private void appendParamOverrides(StringBuilder sb) {
        if (aec3Params == null || aec3Params.isEmpty()) return;
        // Both strings are parsed fresh on each call, so a changed config default shows up in the
        // next report.
        java.util.Map<String, String> defaults = parseParams(com.ixtefen.android.vodka.model.VodkaAEC3Config.WEBRTC_DEFAULT_AUDIO_AEC3_PARAM);
        java.util.Map<String, String> actual = parseParams(aec3Params);
        boolean headerWritten = false;
        for (java.util.Map.Entry<String, String> e : actual.entrySet()) {
            String key = e.getKey();
            String val = e.getValue();
            // Defaults come first from the parsed default string, then from the fixed table below.
            String def = defaults.containsKey(key) ? defaults.get(key) : defaultParamValue(key);
            // When no default is known, def is null and val is never null after parsing, so the
            // key falls through and prints with "?".
            if (val.equals(def)) continue;
            if (!headerWritten) {
                sb.append("      aec3_param overrides vs default:\n");
                headerWritten = true;
            }
            // The description is optional; a key outside the table in describeParam prints only
            // its value and default.
            String desc = describeParam(key);
            sb.append("        ").append(key).append(" = ").append(val);
            sb.append("  (默认=").append(def != null ? def : "?");
            if (desc != null) sb.append(", ").append(desc);
            sb.append(")\n");
        }
    }

    /**
     * Prints the same four values that rnnoiseParams sends, in the same order, with the gate flag
     * shown as ON or OFF.
     */
    private void appendRnnoiseDetails(StringBuilder sb) {
        sb.append("        vad_gate=").append(config.isAudioGoogRnnNoiseSuppressionVadGateEnabled() ? "ON" : "OFF")
                .append("  vad_threshold=").append(config.getAudioGoogRnnNoiseSuppressionVadThreshold())
                .append("  attenuation_gain=").append(config.getAudioGoogRnnNoiseSuppressionAttenuationGain())
                .append("  grace_ms=").append(config.getAudioGoogRnnNoiseSuppressionGraceMs()).append("\n");
    }

    /**
     * Returns null for unlisted keys, in which case no description is appended.
     */
    private static String describeParam(String key) {
        switch (key) {
            case "delay.default_delay": return "初始延迟猜测(block)";
            case "delay.down_sampling_factor": return "延迟估计下采样因子";
            case "delay.num_filters": return "延迟候选滤波器数量，越大搜索范围越广但CPU越高";
            case "delay.delay_estimate_smoothing": return "延迟估计平滑系数";
            case "delay.delay_candidate_detection_threshold": return "延迟检测阈值，越低越灵敏";
            case "delay.detect_pre_echo": return "检测pre-echo(回声路径提前泄漏)";
            case "ep_strength.default_len": return "回声路径长度估计";
            case "ep_strength.default_gain": return "回声路径增益，越小=假设回声越强、抑制越激进";
            case "suppressor.normal_tuning.mask_lf.enr_transparent": return "低频ENR透传门限，低于此值不抑制";
            case "suppressor.normal_tuning.mask_lf.enr_suppress": return "低频ENR抑制门限，超过即抑制";
            case "suppressor.normal_tuning.mask_hf.enr_transparent": return "高频ENR透传门限，低于此值不抑制";
            case "suppressor.normal_tuning.mask_hf.enr_suppress": return "高频ENR抑制门限，超过即抑制";
            case "filter.refined.length_blocks": return "主滤波器长度(block)，每block=4ms";
            case "filter.coarse.length_blocks": return "备份滤波器长度(block)";
            case "filter.coarse.rate": return "备份滤波器更新速率";
            case "delay.delay_headroom_samples": return "延迟裕量(sample)";
            case "delay.use_external_delay_estimator": return "外部延迟估计器，跳过MatchedFilter省~18%CPU";
            case "delay.fixed_capture_delay_samples": return "固定采集端延迟(sample)，>0时人为延迟capture";
            default: return null;
        }
    }

    /** 默认参数串中没有该键时使用的默认值, null 表示未知 */
    private static String defaultParamValue(String key) {
        // Consulted only when the parsed default string lacks the key. It covers six keys, and any
        // other key yields null, which appendParamOverrides prints as "?".
        switch (key) {
            case "ep_strength.default_len": return "0.83";
            case "ep_strength.default_gain": return "1.0";
            case "suppressor.normal_tuning.mask_lf.enr_transparent": return "0.1";
            case "suppressor.normal_tuning.mask_lf.enr_suppress": return "0.4";
            case "suppressor.normal_tuning.mask_hf.enr_transparent": return "0.07";
            case "suppressor.normal_tuning.mask_hf.enr_suppress": return "0.1";
            default: return null;
        }
    }
}
