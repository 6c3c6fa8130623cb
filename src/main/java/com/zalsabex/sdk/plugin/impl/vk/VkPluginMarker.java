/*
 * Declares an empty abstract class that has no members or behavior.
 */
package com.zalsabex.sdk.plugin.impl.vk;

public abstract class VkPluginMarker {
}
