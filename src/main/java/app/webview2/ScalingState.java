/*
 * Reads the touch flags once, at construction, into immutable fields. A null Bundle or a missing
 * key leaves every flag false.
 */
package app.webview2;

import android.os.Bundle;

/**
 * The touch options taken from the flags set with setOption: "ScaleTouch" has the web view send its
 * size with each touch and the Unity side rescale it, "SkipInsetBias" leaves the system bar insets
 * in the coordinates.
 */
public final class ScalingState
{
    public final boolean enabled, scaleCoords;
    public final boolean skipInsetBias;

    public ScalingState(Bundle flags)
    {
        // Both enabled and scaleCoords come from the same ScaleTouch key, so the two always hold
        // the same value.
        enabled = scaleCoords = flags != null && flags.getBoolean("ScaleTouch");
        skipInsetBias = flags != null && flags.getBoolean("SkipInsetBias");
    }
}
