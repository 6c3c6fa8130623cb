/*
 * Ordered from largest to smallest, so ordinal 0 is screen size.
 */
package config;

/**
 * Capture resolution choices, from screen size down to 480p.
 */
public enum AudioSource2 {
    QUALITY_MATCH_SCREEN_SIZE,
    QUALITY_1080P,
    QUALITY_720P,
    QUALITY_480P
}
