/*
 * Mutable holder with public gender and pitch level fields and no logic.
 */
package com.FF.voiceengine;

/**
 * What the engine tells of a voice: gender and pitch level.
 */
public class FFVoiceMagicVoiceAudioType {
    public int m_gender;
    public int m_pitchLevel;
}
