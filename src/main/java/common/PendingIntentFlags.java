package common;

import android.os.Build;

/**
 * Mutability flag for pending intents, set only on API 31 and above.
 */
public final class  PendingIntentFlags {

    public static final int mutabilityFlag;

    static {
        // Zero below 31, so OR-ing it into flags changes nothing there.
        if (Build.VERSION.SDK_INT >= 31) {
            mutabilityFlag = 33554432;  // Imitate 31 version of PendingIntent.FLAG_MUTABLE
        } else {
            mutabilityFlag = 0; // Default for older API
        }
    }

}
