/*
 * Checks two rules of the pending-result helpers: how completed results are built and how an
 * ApiException reports its status.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.common.api.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PendingResultsTest {
    @Test
    public void aCompletedResultMustNotBeASuccess() {
        // A success status is refused when building an already-completed result.
        assertThrows(IllegalArgumentException.class, () -> PendingResults.createResult(Status.RESULT_SUCCESS, null));
    }

    @Test
    public void anApiExceptionTellsItsStatus() {
        ApiException e = new StatusException(new Status(8, "internal"));
        assertEquals(8, e.getStatusCode());
        // The message is the status code, a colon and a space, then the status text.
        assertEquals("8: internal", e.getMessage());
    }
}
