package com.evlavik.vibratefeature;

/**
 * Final with a private constructor, so it can be neither subclassed nor instantiated.
 */
public final class ResourceIds {

    private ResourceIds() {
        // Private constructor to prevent instantiation
    }
}
