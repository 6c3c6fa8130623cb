/*
 * Session only stores this value and returns it; no shown code branches on it.
 */
package com.zalsabex.sdk;

/**
 * How a session may log in; the game only uses the legacy mode.
 */
public enum LoginMode {
    LEGACY_ENABLED
}
