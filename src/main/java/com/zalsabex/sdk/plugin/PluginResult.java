/*
 * Mutable record with public fields and no logic, filled by whoever reports and read by
 * PluginCallback.
 */
package com.zalsabex.sdk.plugin;

/**
 * What a plugin reports: the error-code flag, a status (0 ok, -1 failed), the plugin's name, a
 * message and any data.
 */
public class PluginResult {
    public int flag;
    public int status;
    public String source;
    public String message;
    public Object data;
}
