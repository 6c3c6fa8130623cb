package com.renviren.haptic.base;

/**
 * One request for the non-FF loop thread: a .he pattern played loop times with interval ms
 * between, at amplitude (1 to 255) and freq. A request without pattern only carries new loop
 * parameters; -1 keeps the playing value.
 */
public class AudioStreamProcessor {
    final String pattern;
    int loop;
    int interval;
    int amplitude;
    int freq;

    public AudioStreamProcessor(String pattern, int loop, int interval, int amplitude, int freq) {
        this.pattern = pattern;
        this.loop = loop;
        this.interval = interval;
        this.amplitude = amplitude;
        this.freq = freq;
    }
}
