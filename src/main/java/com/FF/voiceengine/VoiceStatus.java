/*
 * Plain mutable holder of a volume level and echo and howl flags, with no logic.
 */
package com.FF.voiceengine;

/**
 * Voice status the engine reports for a device in a channel; made and filled by native code.
 */
public class VoiceStatus {
    public int volumeLevel;
    public boolean hasEcho;
    public boolean hasHowl;
}
