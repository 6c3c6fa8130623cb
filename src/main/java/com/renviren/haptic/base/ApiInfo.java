/*
 * Version constants; as compile-time constants, their values are copied into calling code when it
 * is compiled.
 */
package com.renviren.haptic.base;

/**
 * Version of the haptic library, logged by FFHapticUtils.init.
 */
public class ApiInfo {
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 1;
}
