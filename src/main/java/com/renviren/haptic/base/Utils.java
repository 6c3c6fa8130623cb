/*
 * Static helpers: big-endian packing of bytes into a long, a one-event JSON pattern string, checks
 * of a file path and its suffix, and setters for version and framework flags kept in static
 * fields.
 */
package com.renviren.haptic.base;

import java.io.File;

public class Utils {
    private static boolean sNonFFVersionInFramework = false;
    private static int sMajorVersion = 0;
    private static int sMinorVersion = 0;

    /**
     * Big-endian: {0x00, 0x01, 0x02} gives 0x0102.
     */
    public static long byteArrayToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // b & 0xFF drops the sign extension, so byte 0xFF adds 255 rather than -1. With more
            // than eight bytes, the first ones are shifted out of the long.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static void setNonFFVersionInFramework(boolean nonFF) {
        sNonFFVersionInFramework = nonFF;
    }

    public static void setMajorVersion(int majorVersion) {
        sMajorVersion = majorVersion;
    }

    public static void setMinorVersion(int minorVersion) {
        sMinorVersion = minorVersion;
    }

    /**
     * A .he pattern holding one transient event of the given intensity and frequency (0 to 100).
     */
    public static String getTransientJsonString(int intensity, int freq) {
        // The numbers are put into the string as given, with no range check.
        return "{\"Metadata\":{\"Version\":1},\"Pattern\":[{\"Event\":{\"Type\":\"transient\",\"RelativeTime\":0,"
                + "\"Parameters\":{\"Intensity\":" + intensity + ",\"Frequency\":" + freq + "}}}]}";
    }

    /**
     * True when the file exists and has the suffix.
     */
    public static boolean validatePath(String path, String suffix) {
        // The null check comes first because new File(null) throws NullPointerException.
        return path != null && new File(path).isFile() && fileMatchSuffix(path, suffix);
    }

    public static boolean fileMatchSuffix(String path, String suffix) {
        // Only the path is lower-cased, so the suffix must be lower case: "a.HE" matches ".he" but
        // not ".HE".
        return path != null && path.toLowerCase().endsWith(suffix);
    }
}
