/*
 * Immutable-by-convention copy of volume, echo and howl values, all set through the constructor.
 */
package com.FF.voiceengine;

/**
 * The flat copy of a VoiceStatus handed to Unity.
 */
public class FFVoiceStatusDataForUnity {
    public int volumeLevel;
    public boolean hasEcho;
    public boolean hasHowl;

    public FFVoiceStatusDataForUnity(int volumeLevel, boolean hasEcho, boolean hasHowl) {
        this.volumeLevel = volumeLevel;
        this.hasEcho = hasEcho;
        this.hasHowl = hasHowl;
    }

    @Override
    public String toString() {
        // For example, values 3, false and true print as "volumeLevel=3 hasEcho=false
        // hasHowl=true".
        return "volumeLevel=" + volumeLevel + " hasEcho=" + hasEcho + " hasHowl=" + hasHowl;
    }
}
