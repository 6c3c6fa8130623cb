/*
 * Two static, settable flags, both false until something sets them.
 */
package debug;

/**
 * Debug switches that follow the SDK's environment.
 */
public final class DebugFlags {
    public static boolean enabled;
    public static boolean verbose;

    private DebugFlags() {
    }
}
