/*
 * Wraps ContextCompat.registerReceiver so callers pass a boolean instead of the flag: true
 * registers with RECEIVER_EXPORTED, which lets other apps send to the receiver, and false
 * registers with RECEIVER_NOT_EXPORTED.
 */
package com.zalsabex.sdk.exts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Registers a receiver, exported to other apps or not.
 */
public final class ReceiverUtils {
    private ReceiverUtils() {
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        ContextCompat.registerReceiver(context, receiver, filter,
                exported ? ContextCompat.RECEIVER_EXPORTED : ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
