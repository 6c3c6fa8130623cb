/*
 * A single string carries all the parameters of one message.
 */
package com.ixtefen.unity.webview;

/**
 * Sends a message to a Unity GameObject's method.
 */
public interface IUnityMessenger
{
    void Send(String gameObject, String method, String param);
}
