/*
 * Shared constants: the log tag, the signaling server address and path, and two key strings that
 * are non-final and can be reassigned at runtime.
 */
package com.ixtefen.android.vodka.model;

public class VodkaConst {

    public static final String TAG = "VodkaSDK";
    public static final String SIGNALING_SERVER_ADDRESS = "http://203.0.113.10:39001";
    public static final String SIGNALING_SERVER_PATH = "/MajorLogin";
    public static String DEFAULT_KEY = "YOUR_DEFAULT_KEY";
    public static String TEST_KEY = "YOUR_TEST_KEY";

    public VodkaConst() {
    }
}
