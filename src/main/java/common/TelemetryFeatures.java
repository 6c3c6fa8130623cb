/*
 * Declares the client telemetry Feature at version 1 and an array holding only it.
 */
package common;

import com.google.android.gms.common.Feature;

/**
 * Client telemetry feature constants.
 */
public final class TelemetryFeatures {

    public static final Feature clientTelemetryFeature = new Feature("CLIENT_TELEMETRY", 1L);

    public static final Feature[] telemetryFeatures = {clientTelemetryFeature};
}
