/*
 * Maps the status codes 1 to 4 to short names for logging. Any other code is labelled with its
 * number, for example label(0) gives "unknown 0".
 */
package app.webview2;

/**
 * Names of the proxy's status values, for its log.
 */
public final class StatusNames
{
    public static String label(int status)
    {
        switch (status)
        {
            case 1: return "idle";
            case 2: return "starting";
            case 3: return "ready";
            case 4: return "finishing";
            default: return "unknown " + status;
        }
    }
}
