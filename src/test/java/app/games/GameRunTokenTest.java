/*
 * Writes a GameRunToken to a Parcel and reads it back through its CREATOR.
 */
package app.games;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameRunTokenTest {
    @Test
    public void tokenComesBackThroughItsParcel() {
        Parcel parcel = Parcel.obtain();
        new GameRunToken("run-42").writeToParcel(parcel, 0);
        // Rewinds to the start before reading; otherwise reading would begin past the written
        // data.
        parcel.setDataPosition(0);
        GameRunToken back = GameRunToken.CREATOR.createFromParcel(parcel);
        assertEquals("run-42", back.getRunToken());
        // Equality follows the run token's value, not object identity.
        assertEquals(new GameRunToken("run-42"), back);
    }
}
