/*
 * Round-trips a RootTelemetryConfiguration through a Parcel. The library's own writeToParcel fills
 * the parcel, and StateCreator must read the same fields back in the same order.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateCreatorTest {
    @Test
    public void readsTheFieldsTheLibraryWrites() {
        Parcel parcel = Parcel.obtain();
        new RootTelemetryConfiguration(3, true, false, 500, 20).writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first written field, not after the last one.
        parcel.setDataPosition(0);
        // The result is cast because createFromParcel is declared with a general return type here.
        RootTelemetryConfiguration read = (RootTelemetryConfiguration) new StateCreator().createFromParcel(parcel);
        assertEquals(3, read.getVersion());
        assertTrue(read.getMethodInvocationTelemetryEnabled());
        assertEquals(500, read.getBatchPeriodMillis());
        assertEquals(20, read.getMaxMethodInvocationsInBatch());
    }
}
