/*
 * Android-style resource IDs grouped by kind; fields are static but not final, so readers see
 * current values, not inlined copies.
 */
package com.FF.voiceengine;

public final class R_2 {
    public static final class attr {
    }
    public static final class drawable {
        public static int ic_launcher = 0x7f020000;
    }
    public static final class layout {
        public static int activity_main = 0x7f030000;
    }
    public static final class string {
        public static int app_name = 0x7f040000;
        public static int hello_world = 0x7f040001;
    }
}
