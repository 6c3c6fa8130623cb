// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer): the engine itself is not
// rebuilt. It holds the current activity, prints each message sent to the game's C# side on one
// line and keeps it for tests, and offers a plain SurfaceView where the engine would render.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Every message sent to Unity, as "object|method|message", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    private final SurfaceView view;
    private IGenericMotionEventListener genericMotionEventListener;

    public interface IGenericMotionEventListener {
        void onGenericMotionEvent(MotionEvent event);
    }

    public UnityPlayer(Context context) {
        view = new SurfaceView(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            messages.add(gameObject + "|" + method + "|" + message);
        }
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
    }

    public SurfaceView GLView() {
        return view;
    }

    public void SetGenericMotionEventListener(IGenericMotionEventListener listener) {
        genericMotionEventListener = listener;
    }

    /** Hands a motion event to the listener, as the engine's view does with generic motion events. */
    public boolean injectEvent(MotionEvent event) {
        if (genericMotionEventListener == null) return false;
        genericMotionEventListener.onGenericMotionEvent(event);
        return true;
    }

    /**
     * Does nothing here, whereas the engine's quit shuts the Unity player down.
     */
    public void quit() {
    }
}
