/*
 * Single-method callback, typed by the result it is handed.
 */
package com.zalsabex.sdk.plugin;

/**
 * Receives the result of a plugin or SDK call.
 */
public interface PluginCallback<T> {
    void onPluginResult(T result);
}
