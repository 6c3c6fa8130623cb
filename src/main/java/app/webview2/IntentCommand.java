/*
 * Base type for commands that each map an incoming intent to a reply intent.
 */
package app.webview2;

import android.content.Intent;

/**
 * One command of the web view activity; returns the intent to send back, or null.
 */
public abstract class IntentCommand
{
    public abstract Intent execute(Intent intent);
}
