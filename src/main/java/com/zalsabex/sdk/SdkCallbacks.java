/*
 * Declares two empty interfaces: Hook, which is package-private, and the public Listener.
 */
package com.zalsabex.sdk;

public class SdkCallbacks {
    interface Hook {

    }

    public interface Listener {

    }

}
