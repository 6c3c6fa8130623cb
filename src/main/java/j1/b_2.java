/*
 * Two holders with public fields and no logic; a starts at 0 and b at null until the plugin fills
 * them.
 */
package j1;

import com.zalsabex.sdk.networking.model.FriendGroup;

import java.util.List;

/**
 * What the friends plugins deliver: a is the error code; b the friend groups (b_3) or the friends' info as
 * JSON (f_2), set only on success.
 */
public class b_2 {
    public static class b_3 {
        public int a;
        public List<FriendGroup> b;
    }

    public static class f_2 {
        public int a;
        public String b;
    }
}
