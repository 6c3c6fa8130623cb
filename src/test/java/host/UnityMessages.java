/*
 * Hands out the messages in UnityPlayer.messages one at a time, oldest first. Each try first idles
 * the main looper so that posted work can send its message, then takes the head of the list under
 * the list's own lock.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

/** What the game's C# receives: the messages sent to UnityPlayer.UnitySendMessage, in order. */
public final class UnityMessages {
    private UnityMessages() {
    }

    /** The payload of the next message to Unity, which must go to the given method; waits up to 500 turns. */
    public static String next(String method) throws InterruptedException {
        return next(method, 500);
    }

    /** The same, waiting up to the given number of turns of the main looper, 10 ms apart. */
    public static String next(String method, int turns) throws InterruptedException {
        for (int i = 0; i < turns; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (UnityPlayer.messages) {
                if (!UnityPlayer.messages.isEmpty()) {
                    // The limit of 3 keeps any '|' inside the payload as part of the third
                    // element. A message with fewer than three fields would fail with an index
                    // error here, not with the assertion.
                    String[] message = UnityPlayer.messages.remove(0).split("\\|", 3);
                    assertEquals(method, message[1]);
                    return message[2];
                }
            }
            // With the default of 500 turns, the sleeps alone add up to about 5 seconds before the
            // AssertionError below.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method);
    }
}
