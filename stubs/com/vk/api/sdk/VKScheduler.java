// Stand-in for the VK Android SDK's com.vk.api.sdk.VKScheduler (not served by any registry here): runs a
// piece of work on the main thread.
package com.vk.api.sdk;

import android.os.Handler;
import android.os.Looper;

public final class VKScheduler {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run();
        else handler.post(runnable);
    }
}
