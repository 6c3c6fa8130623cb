// Stand-in for an install hook (x0.a_2.l) that FFApplication calls right after attachBaseContext,
// in the manner of MultiDex.install: here everything is on one class path, so there is nothing to install.
package x0;

import android.content.Context;

public class a_2 {
    public static void l(Context context) {
    }
}
