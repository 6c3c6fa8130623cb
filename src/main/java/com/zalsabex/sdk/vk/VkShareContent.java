package com.zalsabex.sdk.vk;

/**
 * Content shared to VK; the VK share plugin reads it.
 */
public class VkShareContent {
}
