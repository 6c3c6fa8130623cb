package com.zalsabex.sdk.plugin;

/**
 * What a plugin reports back, in the fields PluginResult carries.
 */
public class PluginContext extends PluginResult {
}
