/*
 * Thin reflective wrapper over a static player class that is looked up once when the class loads.
 * Every call goes through invoke, which does nothing when the class is missing and logs any lookup
 * or call failure instead of throwing. The a overloads fill in defaults and all lead to the
 * five-argument start; the File overload first reads the file as UTF-8 text.
 */
package com.renviren.haptic;

import android.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The system's haptic player service, reached by reflection. Where the system has none, a()
 * reports false and the other calls do nothing.
 */
class HapticPlayerApi {
    private static final String TAG = "HapticPlayerApi";
    private static Class<?> sPlayer;

    static {
        try {
            // A missing class leaves sPlayer null for the life of the process, so every later call
            // is skipped.
            sPlayer = Class.forName("android.os.HapticPlayer");
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "failed to reflect class: HapticPlayer");
        }
    }

    static boolean a() {
        return sPlayer != null;
    }

    static void a(String pattern, int loop) {
        // Defaults: no interval, amplitude 255, frequency 0.
        a(pattern, loop, 0, 255, 0);
    }

    static void a(File patternFile, int loop, int interval, int amplitude, int freq) {
        try {
            // Reads the whole file into memory; a read failure is logged and nothing plays.
            a(new String(Files.readAllBytes(patternFile.toPath()), StandardCharsets.UTF_8), loop, interval, amplitude, freq);
        } catch (Exception e) {
            Log.e(TAG, "failed to read " + patternFile, e);
        }
    }

    static void a(String pattern, int loop, int interval, int amplitude, int freq) {
        invoke("start", new Class[]{String.class, int.class, int.class, int.class, int.class}, pattern, loop, interval, amplitude, freq);
    }

    /**
     * loop parameters
     */
    static void a(int interval, int amplitude, int freq) {
        invoke("updateParameter", new Class[]{int.class, int.class, int.class}, interval, amplitude, freq);
    }

    /**
     * stop
     */
    static void b() {
        invoke("stop", new Class[0]);
    }

    private static void invoke(String method, Class<?>[] types, Object... args) {
        if (sPlayer == null) {
            return;
        }
        try {
            // The null receiver means the methods must be static; int.class parameters accept the
            // boxed Integer arguments through reflection's unboxing.
            sPlayer.getMethod(method, types).invoke(null, args);
        } catch (Exception e) {
            Log.w(TAG, "haptic player failed: " + method, e);
        }
    }
}
