// Stand-in for the VK Android SDK's com.vk.api.sdk.utils.VKValidationLocker (not served by any registry here):
// the lock a validation request waits on until its screen ends; signal() wakes whoever waits.
package com.vk.api.sdk.utils;

public final class VKValidationLocker {
    private static final Object lock = new Object();

    public static void signal() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
