/*
 * A stateless singleton that implements IUnityMessenger by passing each call to
 * UnityPlayer.UnitySendMessage. That call invokes the named method on the named Unity game object
 * with one string argument.
 */
package com.soldanor.freefireth;

import com.ixtefen.unity.webview.IUnityMessenger;
import com.unity3d.player.UnityPlayer;

/**
 * Hands the web view's messages to the Unity player.
 */
public final class UnityMessenger implements IUnityMessenger {
    /**
     * Created when the class loads, so getInstance always returns the same object.
     */
    private static final UnityMessenger instance = new UnityMessenger();

    public static UnityMessenger getInstance() {
        return instance;
    }

    @Override
    public void Send(String gameObject, String method, String param) {
        UnityPlayer.UnitySendMessage(gameObject, method, param);
    }
}
