package api;

import androidx.annotation.NonNull;

import com.google.android.gms.common.Feature;

/**
 * Exception used to signify that a feature is unsupported.
 */
public final class MissingFeatureException extends UnsupportedOperationException {

    private final Feature feature;

    public MissingFeatureException(@NonNull Feature feature) {
        this.feature = feature;
    }

    @NonNull
    @Override
    public String getMessage() {
        // The superclass gets no message, so this override is the only source; it uses Feature's
        // toString.
        return "Missing " + feature;
    }
}
