/*
 * Returns a fixed application package-name string.
 */
package com.soldanor.freefireth.variant;

public class FreeFireBuildVariant {
    public static String GetPackageName() {
        return "com.soldanor.freefireadv";
    }
}
